/*
 * Offers the two app update prompts, which differ in whether the user may decline. Both only show
 * text and forward the taps. The caller decides which one to show from its version check, and
 * handles the download and remembering the dismissed version through the callbacks. The text names
 * updateInfo.latestVersion and VersionCheckManager.CURRENT_VERSION. Both prompts use the same
 * private UpdateButton, so the confirm button looks the same in each.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.DialogProperties
import com.example.kayaliott.utils.VersionCheckManager

/**
 * Optional update: "Update" calls [onUpdate] (the caller downloads the APK), "Later" and Back call
 * [onDismiss] (the caller remembers the dismissed version).
 */
@Composable
fun MinorUpdateDialog(
    updateInfo: VersionCheckManager.UpdateInfo,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // Back and a tap outside reach onDismiss just as "Later" does, so every way out of this dialog
    // counts as declining.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { UpdateButton(onUpdate) },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFD4AF37))
            ) {
                Text("Later")
            }
        },
        icon = { Icon(Icons.Default.Refresh, contentDescription = null, tint = Color(0xFFD4AF37)) },
        title = { Text("Update Available") },
        text = {
            Text(
                "Version ${updateInfo.latestVersion} is available. " +
                    "You have version ${VersionCheckManager.CURRENT_VERSION}."
            )
        },
        containerColor = Color(0xFF1A1A1A),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.9f)
    )
}

/**
 * Mandatory update: only "Update" ([onUpdate]). Back and taps outside are ignored, and the caller
 * keeps it shown while the download runs.
 */
@Composable
fun MajorUpdateDialog(
    updateInfo: VersionCheckManager.UpdateInfo,
    onUpdate: () -> Unit
) {
    // Back and outside taps are switched off, and the empty onDismissRequest means no request
    // would close the dialog anyway. It leaves the screen only when the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { UpdateButton(onUpdate) },
        icon = { Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFFF5252)) },
        title = { Text("Update Required") },
        text = {
            Text(
                "Version ${updateInfo.latestVersion} is required to keep using the app. " +
                    "You have version ${VersionCheckManager.CURRENT_VERSION}."
            )
        },
        containerColor = Color(0xFF1A1A1A),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.9f),
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}

/**
 * Holds the gold confirm colours for both update dialogs in one place. Its only action is to
 * forward the click to onUpdate.
 */
@Composable
private fun UpdateButton(onUpdate: () -> Unit) {
    Button(
        onClick = onUpdate,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFD4AF37),
            contentColor = Color(0xFF0A0A0A)
        )
    ) {
        Text("Update")
    }
}
