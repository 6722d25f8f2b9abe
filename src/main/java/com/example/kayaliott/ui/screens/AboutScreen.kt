/*
 * Builds the About tab from two sources. The account details are read synchronously once; the
 * device list and login history arrive through ApiService callbacks, which are moved onto the main
 * thread before they write Compose state. A revoke writes a status message and then raises
 * devicesVersion. That restarts the keyed effect, which asks for the device list again, so the
 * list shows the server's state after each revoke.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Device
import com.example.kayaliott.models.LoginHistoryEntry
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode
import com.example.kayaliott.utils.VersionCheckManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Home tab 6: the account (package, expiry, connections), the devices signed in with it, each but
 * this one revocable, the last logins and the app version.
 */
@Composable
fun AboutScreen(
    apiService: ApiService,
    onNavigateBack: () -> Unit
) {
    val viewMode = LocalViewMode.current
    // remember without keys reads the account info once each time the screen enters composition.
    // It may be null, which is why each line below falls back to "—" or is left out.
    val userInfo = remember { apiService.getEnhancedUserInfo() }
    val username = remember { apiService.getUsername() ?: "guest" }

    // Null means the reply has not arrived yet, and nothing is drawn under its heading until then.
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var loginHistory by remember { mutableStateOf<List<LoginHistoryEntry>?>(null) }
    var deviceMessage by remember { mutableStateOf<String?>(null) }
    // Raised after a revoke, so the device list is asked for again
    var devicesVersion by remember { mutableIntStateOf(0) }

    // Keyed on devicesVersion: each increment cancels this effect and starts it again, which calls
    // getDevices again.
    LaunchedEffect(devicesVersion) {
        apiService.getDevices { result ->
            Handler(Looper.getMainLooper()).post {
                // On a failure the previous list stays as it was and only the warning message is
                // set.
                result.onSuccess { devices = it.devices }
                    .onFailure { deviceMessage = "Devices unavailable: ${it.message}" }
            }
        }
    }
    LaunchedEffect(Unit) {
        apiService.getLoginHistory(5) { result ->
            Handler(Looper.getMainLooper()).post {
                // A failure and a missing history both become an empty list, so the heading shows
                // with no rows and no error.
                loginHistory = result.getOrNull()?.history ?: emptyList()
            }
        }
    }

    HomeTabPage(title = "About") {

        StatsHeader("Account")
        StatsLine("Username", username)
        StatsLine("Package", userInfo?.`package` ?: "—")
        // expiry_date is Unix seconds as text
        StatsLine("Expires", userInfo?.expiry_date?.toLongOrNull()?.let {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it * 1000L))
        } ?: "—")
        userInfo?.subscription_days_remaining?.let { StatsLine("Days remaining", "$it") }
        userInfo?.max_connections?.let { StatsLine("Max connections", "$it") }

        StatsHeader("Devices")
        deviceMessage?.let { Text(text = it, color = HomeColors.statusWarning) }
        devices?.forEach { device ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // device_id is shown when there is no name.
                Text(
                    text = (device.device_name ?: device.device_id) + if (device.is_current) " (this device)" else "",
                    color = HomeColors.textPrimary,
                    fontSize = HomeDimensions.bodyMedium(viewMode)
                )
                // The current device gets no Revoke button.
                if (!device.is_current) {
                    TextButton(onClick = {
                        apiService.revokeDevice(device.device_id) { result ->
                            Handler(Looper.getMainLooper()).post {
                                // A successful reply shows the server's message; otherwise the
                                // text is built from the exception's message.
                                deviceMessage = result.getOrNull()?.message
                                    ?: "Revoke failed: ${result.exceptionOrNull()?.message}"
                                // It is raised after both success and failure, so the list is
                                // fetched again either way.
                                devicesVersion++
                            }
                        }
                    }) {
                        Text("Revoke")
                    }
                }
            }
        }

        StatsHeader("Recent logins")
        // Entries appear in the order the server sent them, and login_time is shown as it comes.
        loginHistory?.forEach { entry ->
            StatsLine(
                entry.login_time ?: "—",
                (entry.device_name ?: entry.device_id ?: "unknown device") + if (entry.success) "" else " (failed)"
            )
        }

        StatsHeader("App")
        StatsLine("Version", VersionCheckManager.CURRENT_VERSION)

        OutlinedButton(onClick = onNavigateBack) {
            Text("Back")
        }
    }
}
