/*
 * Reads the provider code, category id and display name from the back stack entry and shows the
 * series list for that category. Selecting a series builds a detail route from the same provider
 * code and category id plus the encoded series name. Back pops the stack.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.ui.screens.GeoSeriesBrowserScreen
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Route: Browse series within a geo series category.
 */
internal class GeoSeriesBrowserRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Missing arguments become empty strings, so the screen still receives non-null ids.
        val providerCode = backStackEntry.arguments?.getString("providerCode") ?: ""
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        // If decoding throws, the raw argument is kept. If the argument is absent, the title falls
        // back to "Series".
        val categoryName = backStackEntry.arguments?.getString("categoryName")
            ?.let { try { URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it } }
            ?: "Series"
        
        // onSeriesSelect reuses this route's providerCode and categoryId rather than any value on
        // the selected series, so the detail route stays in the category being browsed.
        GeoSeriesBrowserScreen(
            providerCode = providerCode,
            categoryId = categoryId,
            categoryName = categoryName,
            onSeriesSelect = { series: GeoSeries ->
                val encodedName = URLEncoder.encode(series.name, "UTF-8")
                navController.navigate("series_detail/$providerCode/$categoryId/${series.id}/$encodedName")
            },
            onBack = { navController.popBackStack() }
        )
    }
}
