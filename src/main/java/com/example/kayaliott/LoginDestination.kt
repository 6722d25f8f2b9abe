/*
 * Shows the login screen as a navigation destination and, when the screen reports a login, moves
 * to the home route.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.LoginScreen

internal class LoginDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LoginScreen(
            onLogin = {
                navController.navigate("home") {
                    // Popping login inclusively removes it from the back stack, so pressing back
                    // from home does not return to the login screen.
                    popUpTo("login") { inclusive = true }
                }
            }
        )
    }
}
