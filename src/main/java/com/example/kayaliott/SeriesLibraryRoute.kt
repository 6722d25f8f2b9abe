/*
 * Maps each navigation callback of the series library screen to a route change on the shared
 * NavHostController. Opening a series goes to its detail route, tab switches and back go to home,
 * and logout goes to login while popping the back stack.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.ui.screens.SeriesLibraryScreen
import java.net.URLEncoder

internal class SeriesLibraryRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {

        // Keyed on navController, so the lambda is only rebuilt when the controller changes.
        val onSeriesClick = remember(navController) {
            { providerCode: String, categoryId: String, series: GeoSeries ->
                val encodedName = URLEncoder.encode(series.name, "UTF-8")
                navController.navigate("series_detail/$providerCode/$categoryId/${series.id}/$encodedName")
            }
        }

        val onBack = remember(navController) {
            {
                navController.navigate("home") {
                    // The existing home entry is kept and everything above it is popped.
                    popUpTo("home") { inclusive = false }
                }
            }
        }

        val onTabSelected = remember(navController) {
            { _: Int ->
                // Bulunduğumuz route'dan sıçramak için home'a döndürüyoruz
                navController.navigate("home") {
                    popUpTo("home") { inclusive = true } // Eski seçilileri ve stack'i temizle
                }
            }
        }

        val onSearch = remember(navController) {
            { navController.navigate("search") }
        }

        val onLogout = remember(navController) {
            {
                navController.navigate("login") {
                    // Pops back stack entries up to destination id 0, inclusive, before login is
                    // shown.
                    popUpTo(0) { inclusive = true }
                }
            }
        }

        SeriesLibraryScreen(
            onSeriesClick = onSeriesClick,
            onBack = onBack,
            onTabSelected = onTabSelected,
            onSearch = onSearch,
            onLogout = onLogout
        )
    }
}
