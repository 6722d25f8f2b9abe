/*
 * Collects the provider, category, series, episode and encoded episode title from the navigation
 * entry and passes them, with a back-stack pop, to SeriesPlayerScreen.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.SeriesPlayerScreen
import java.net.URLDecoder

/**
 * Series player route
 */
class SeriesPlayerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing provider falls back to "s1", category and episode id fall back to empty
        // strings, and the series id falls back to 0.
        val providerCode = backStackEntry.arguments?.getString("providerCode") ?: "s1"
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        val seriesId = backStackEntry.arguments?.getInt("seriesId") ?: 0
        val episodeId = backStackEntry.arguments?.getString("episodeId") ?: ""
        val episodeTitle = backStackEntry.arguments?.getString("episodeTitle")?.let {
            // Reverses the URLEncoder step applied by the series detail route; if decoding throws,
            // the raw text is kept.
            try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
        } ?: "Episode"

        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        SeriesPlayerScreen(
            providerCode = providerCode,
            categoryId = categoryId,
            seriesId = seriesId,
            episodeId = episodeId,
            episodeTitle = episodeTitle,
            onBack = onBack
        )
    }
}
