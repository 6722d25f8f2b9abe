/*
 * Turns a movie player navigation entry into MoviePlayerScreen parameters: the id, the decoded
 * title, an optional category, and whether going back should minimise playback. The minimise flag
 * depends on whether a movie browser entry is on the back stack when this route first composes.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.MoviePlayerScreen
import java.net.URLDecoder

/**
 * Movie player route
 */
class MoviePlayerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val movieId = backStackEntry.arguments?.getInt("movieId") ?: 0
        val movieTitle = backStackEntry.arguments?.getString("movieTitle")?.let {
            // If decoding throws, the undecoded text is used as the title.
            try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
        } ?: "Movie"
        // "none" or an empty value means no category
        val categoryId = backStackEntry.arguments?.getString("categoryId")?.let {
            val decoded = try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
            // For example, an encoded "none" decodes to "none" and becomes null, just like a
            // missing argument.
            if (decoded == "none" || decoded.isEmpty()) null else decoded
        }

        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Going back towards a movie browser keeps the movie playing in the browser's mini player
        val minimizeOnBack = remember(navController) {
            // getBackStackEntry throws when no entry matches this route pattern, so a success from
            // runCatching means a browser entry is below. The result is remembered per controller,
            // so it is not checked again on recomposition.
            runCatching { navController.getBackStackEntry("movie_browser/{categoryId}/{categoryName}") }.isSuccess
        }

        MoviePlayerScreen(
            movieId = movieId,
            movieTitle = movieTitle,
            categoryId = categoryId,
            minimizeOnBack = minimizeOnBack,
            onBack = onBack
        )
    }
}
