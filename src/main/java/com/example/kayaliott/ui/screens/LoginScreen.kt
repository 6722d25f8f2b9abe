/*
 * Renders the sign-in form and submits it through ApiService.login. The remembered username is
 * read once and seeds both the username field and the ticked state of the checkbox. submit
 * validates locally, marks the form busy and sends the request. The callback is posted to the main
 * thread, where it clears the busy flag and either saves the remember-me choice and calls onLogin,
 * or shows a sanitised error.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.ui.components.GlassCard
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.util.SecurityUtils

/**
 * Sign-in: username and password, "remember me" pre-filled from the last remembered user.
 * [onLogin] runs on the main thread once the backend has accepted the credentials.
 */
@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    // Read once when the screen enters composition; a null result leaves the field blank and the
    // box unticked.
    val rememberedUsername = remember { apiService.getRememberedUsername() }
    var username by remember { mutableStateOf(rememberedUsername ?: "") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(rememberedUsername != null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Validates, then sends. isLoading disables the button, so a second request cannot start
    // before the answer arrives.
    fun submit() {
        // Only the username is trimmed: " user " is sent and saved as "user", while the password
        // is sent exactly as typed.
        val name = username.trim()
        // An empty trimmed name or an empty password stops here with a message and no request; a
        // password made only of spaces passes.
        if (name.isEmpty() || password.isEmpty()) {
            errorMessage = "Please enter your username and password"
            return
        }
        isLoading = true
        // A previous error is cleared when a new attempt starts.
        errorMessage = null
        apiService.login(name, password) { result ->
            // The callback runs on OkHttp's thread; state and navigation belong to the main thread.
            Handler(Looper.getMainLooper()).post {
                isLoading = false
                // On success the choice is saved before onLogin runs. rememberMe is read here, so
                // it reflects the box as it is when the answer arrives, not when Login was
                // pressed. A failure's message goes through SecurityUtils.sanitizeErrorMessage
                // before it is shown.
                result.onSuccess {
                    apiService.saveRememberMe(rememberMe, name)
                    onLogin()
                }.onFailure { errorMessage = SecurityUtils.sanitizeErrorMessage(it.message) }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(HomeColors.backgroundDark, HomeColors.background))),
        contentAlignment = Alignment.Center
    ) {
        // The card is a fixed 420 dp wide, centred by the Box.
        GlassCard(modifier = Modifier.width(420.dp)) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = "Kayali OTT",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = HomeColors.focusGold
                )
                Text(text = "Sign in to continue", color = HomeColors.textSecondary)
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                    Text(text = "Remember me", color = HomeColors.textPrimary)
                }
                // The error line appears only while errorMessage is non-null.
                errorMessage?.let { Text(text = it, color = HomeColors.statusExpired) }
                // Disabled while a request is in flight; isLoading is cleared in the callback on
                // both success and failure.
                Button(
                    onClick = { submit() },
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = HomeColors.focusGold, contentColor = HomeColors.textOnFocus),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The spinner takes the label's place while waiting.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = HomeColors.textOnFocus)
                    } else {
                        Text("Login")
                    }
                }
            }
        }
    }
}
