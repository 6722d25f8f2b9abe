/*
 * Shows the data-usage analytics screen as a navigation destination; its back action pops the
 * current entry off the shared NavHostController.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.DataUsageAnalyticsScreen

internal class DataUsageDestination(
    private val navController: NavHostController
) {
    /**
     * Called by the navigation host; the animation scope and back stack entry are accepted but not
     * read.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DataUsageAnalyticsScreen(
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
