/*
 * Turns a movie route's arguments into inputs for the movie detail screen and builds the player
 * route when playback starts. Poster and category arrive URL-encoded, with the literal "none"
 * meaning absent; both are decoded and mapped back to null before reaching the screen. The play
 * callback reverses this for the movie_player route.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.MovieDetailScreen
import java.net.URLDecoder
import java.net.URLEncoder

internal class MovieDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing streamId argument falls back to 0.
        val streamId = backStackEntry.arguments?.getInt("streamId") ?: 0
        // The poster URL travels with '/' replaced by '|' so it fits in one route segment
        val originalPoster = backStackEntry.arguments?.getString("originalPoster")
            ?.let { rawPoster ->
                val decodedUrl = try {
                    // Malformed percent escapes make decode throw; the raw string is then used
                    // unchanged.
                    URLDecoder.decode(rawPoster, "UTF-8")
                } catch (e: Exception) {
                    rawPoster
                }
                val restoredUrl = decodedUrl.replace("|", "/")
                if (restoredUrl == "none") null else restoredUrl
            }
        val categoryId = backStackEntry.arguments?.getString("categoryId")?.let { rawCat ->
            val decodedCat = try {
                URLDecoder.decode(rawCat, "UTF-8")
            } catch (e: Exception) {
                rawCat
            }
            // An empty category is treated the same as "none".
            if (decodedCat == "none" || decodedCat.isEmpty()) null else decodedCat
        }

        MovieDetailScreen(
            streamId = streamId,
            coverUrl = originalPoster,
            categoryId = categoryId,
            onBack = {
                navController.popBackStack()
            },
            onPlay = { movie ->
                val encodedName = URLEncoder.encode(movie.name, "UTF-8")
                val catIdValue = if (categoryId.isNullOrEmpty()) "none" else categoryId
                val encodedCategoryId = URLEncoder.encode(catIdValue, "UTF-8")
                navController.navigate("movie_player/${movie.stream_id}/$encodedName/$encodedCategoryId")
            }
        )
    }
}
