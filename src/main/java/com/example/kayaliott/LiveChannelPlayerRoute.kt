/*
 * Reads a channel id and a URL-encoded title from the navigation entry's arguments and decodes the
 * title. It then passes both, along with a back callback that pops the back stack, to
 * LiveChannelPlayerScreen.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.LiveChannelPlayerScreen
import java.net.URLDecoder

/**
 * Live channel player route
 */
class LiveChannelPlayerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val channelId = backStackEntry.arguments?.getInt("channelId") ?: 0
        val channelTitle = backStackEntry.arguments?.getString("channelTitle")?.let {
            // If decoding throws, the raw argument is kept as the title, and a missing title falls
            // back to "Live Channel".
            try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
        } ?: "Live Channel"

        // Keyed on the controller, so the screen gets the same lambda on every recomposition.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        LiveChannelPlayerScreen(
            channelId = channelId,
            channelTitle = channelTitle,
            onBack = onBack
        )
    }
}
