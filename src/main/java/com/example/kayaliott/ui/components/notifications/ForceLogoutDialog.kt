/*
 * Shows a modal alert with the given reason as its body, which the user can leave only through the
 * confirm button. It holds no state: the caller decides when to show it and what onConfirm does.
 */
package com.example.kayaliott.ui.components.notifications

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties
import com.example.kayaliott.ui.theme.HomeColors

/**
 * Tells the user the server ended the session. It cannot be dismissed: its only button,
 * [onConfirm], logs out.
 */
@Composable
fun ForceLogoutDialog(reason: String, onConfirm: () -> Unit) {
    // The empty onDismissRequest, together with DialogProperties that turn off Back and outside
    // taps, keeps the dialog up until onConfirm leads the caller to remove it. The button itself
    // never closes the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD4AF37),
                    contentColor = Color(0xFF0A0A0A)
                )
            ) {
                // The label offers to log in again, but the action taken is whatever onConfirm
                // does.
                Text("Login Again", fontWeight = FontWeight.SemiBold)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                tint = HomeColors.notificationUrgent
            )
        },
        title = { Text("Session Ended") },
        text = { Text(reason) },
        containerColor = Color(0xFF1A1A1A),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.9f),
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}
