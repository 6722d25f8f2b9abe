/*
 * Shows the installed version and, when asked, checks the backend through VersionCheckManager and
 * shows the result: a check in progress, nothing yet, a failed check, an available update
 * (required or not), or an up-to-date app. The three state values change together in one
 * main-thread post, so each recomposition sees a whole result. The download button appears only
 * while the last result reports an update, and it works from that same result.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.downloadApk
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode
import com.example.kayaliott.utils.VersionCheckManager

/**
 * Home tab 7: the installed version, a check against the backend on request, and the download of
 * a newer APK, as the startup update dialogs do.
 */
@Composable
fun VersionCheckScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    val versionCheckManager = remember { VersionCheckManager(context) }
    val username = remember { ApiService(context).getUsername() }

    // Together with updateInfo this tells apart "never checked" (checked false) from "check
    // failed" (checked true, updateInfo null).
    var isChecking by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<VersionCheckManager.UpdateInfo?>(null) }

    HomeTabPage(title = "App Updates") {
        StatsLine("Installed version", VersionCheckManager.CURRENT_VERSION)

        // Copied into a local val because a delegated state property cannot be smart-cast, and the
        // branches below and the download button need update as non-null.
        val update = updateInfo
        // isChecking comes first, so an earlier result is hidden while a new check runs.
        when {
            isChecking -> Text("Checking for updates…", color = HomeColors.textSecondary)
            !checked -> Unit
            update == null -> Text("Could not check for updates", color = HomeColors.statusWarning)
            update.updateAvailable -> {
                StatsLine("Latest version", update.latestVersion)
                Text(
                    text = if (update.isMandatory) "This update is required" else "An update is available",
                    color = if (update.isMandatory) HomeColors.statusExpired else HomeColors.statusActive
                )
            }
            else -> Text("You have the latest version", color = HomeColors.statusActive)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode))) {
            Button(
                enabled = !isChecking,
                onClick = {
                    isChecking = true
                    versionCheckManager.checkForUpdates(username) { info ->
                        Handler(Looper.getMainLooper()).post {
                            updateInfo = info
                            checked = true
                            isChecking = false
                        }
                    }
                }
            ) {
                Text("Check Now")
            }
            // Reads the same local snapshot as the status text, so the button and the text always
            // agree.
            if (update != null && update.updateAvailable) {
                Button(onClick = {
                    downloadApk(context, update.downloadUrl, update.latestVersion)
                    versionCheckManager.clearDismissed()
                }) {
                    Text("Download ${update.latestVersion}")
                }
            }
            OutlinedButton(onClick = onNavigateBack) {
                Text("Back")
            }
        }
    }
}
