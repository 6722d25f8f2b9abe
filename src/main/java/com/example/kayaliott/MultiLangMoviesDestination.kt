/*
 * Hosts the multi-language movies screen and maps each of its callbacks to a navigation action on
 * the shared controller: playing a movie, going back, switching to home, opening search and
 * logging out.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.MultiLangMoviesScreen
import java.net.URLEncoder

internal class MultiLangMoviesDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        MultiLangMoviesScreen(
            onMovieClick = { streamId, name, posterUrl, streamUrl ->
                if (streamUrl != null) {
                    // Clicks without a stream URL are ignored, since the player route needs it as
                    // a path segment.
                    val encodedName = URLEncoder.encode(name, "UTF-8")
                    // URLEncoder turns '/' and ':' in the stream URL into escapes, so the whole
                    // URL stays in one route segment between streamId and the name.
                    val encodedUrl = URLEncoder.encode(streamUrl, "UTF-8")
                    navController.navigate("player/$streamId/$encodedUrl/$encodedName")
                }
            },
            onBackClick = {
                navController.popBackStack()
            },
            onTabSelected = { index ->
                // Navigate back to home
                navController.navigate("home") {
                    // The selected tab index is not used; popping the existing home entry
                    // inclusively leaves a single home entry on the stack.
                    popUpTo("home") { inclusive = true }
                }
            },
            onSearchClick = {
                navController.navigate("search")
            },
            onLogout = {
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }
}
