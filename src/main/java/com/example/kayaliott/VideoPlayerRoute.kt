/*
 * Feeds VideoPlayerScreen from a navigation entry that holds a stream id, an encoded stream URL
 * and an encoded title.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.VideoPlayerScreen
import java.net.URLDecoder

/**
 * Video player route
 */
class VideoPlayerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val streamId = backStackEntry.arguments?.getInt("streamId") ?: 0
        // The URL is decoded the same way as the title, and a missing one becomes an empty string
        // that is passed to the screen unchanged.
        val streamUrl = backStackEntry.arguments?.getString("streamUrl")?.let {
            try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
        } ?: ""
        val movieTitle = backStackEntry.arguments?.getString("movieTitle")?.let {
            try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
        } ?: "Movie"

        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        // The stream id is passed both as streamId and as movieId, and contentType is always
        // "movie".
        VideoPlayerScreen(
            streamUrl = streamUrl,
            title = movieTitle,
            streamId = streamId,
            contentType = "movie",
            movieId = streamId,
            onBack = onBack
        )
    }
}
