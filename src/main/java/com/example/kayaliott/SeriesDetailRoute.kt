/*
 * Reads the provider code, category, series id and URL-encoded series name from the navigation
 * entry and shows SeriesDetailScreen. Tapping an episode navigates to a series_player route built
 * from these same values plus the episode's id and encoded title.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.ui.screens.SeriesDetailScreen
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Series detail route
 */
class SeriesDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Missing string arguments become empty strings and a missing id becomes 0; none of them
        // is checked here.
        val providerCode = backStackEntry.arguments?.getString("providerCode") ?: ""
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        val seriesId = backStackEntry.arguments?.getInt("seriesId") ?: 0
        val seriesName = backStackEntry.arguments?.getString("seriesName")?.let {
            try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
        } ?: "Series"

        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The keys are the captured values, so a new lambda is built only when one of them
        // changes.
        val onEpisodeClick: (GeoEpisode) -> Unit = remember(navController, providerCode, categoryId, seriesId) {
            { episode ->
                val title = episode.title ?: "S${episode.season_number}E${episode.episode_number}"
                // Encoding stops slashes or spaces in the title from splitting the route's path
                // segments; the series player route decodes it again.
                val encodedTitle = URLEncoder.encode(title, "UTF-8")
                navController.navigate("series_player/$providerCode/$categoryId/$seriesId/${episode.episode_id}/$encodedTitle")
            }
        }

        SeriesDetailScreen(
            providerCode = providerCode,
            categoryId = categoryId,
            seriesId = seriesId,
            seriesName = seriesName,
            onBack = onBack,
            onEpisodeClick = onEpisodeClick
        )
    }
}
