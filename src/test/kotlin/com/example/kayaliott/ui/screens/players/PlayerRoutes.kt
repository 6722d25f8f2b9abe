package com.example.kayaliott.ui.screens.players

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.MoviePlayerRoute
import com.example.kayaliott.SeriesPlayerRoute
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.waitForText

/** The player of the screen on show, once it is ready to play. */
internal val readyPlayer: Player?
    get() = MainActivity.currentPlayerView?.player?.takeIf { it.playbackState == Player.STATE_READY }

/**
 * Starts the app, signs demo in and opens [path] in a NavHost holding the movie and series player
 * routes as MainActivity declares them (home and the detail screens that lead there have not
 * joined yet); waits until the player is ready.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openPlayerRoute(path: String) {
    val activity = AppHost.launch().get()
    AppHost.signIn(activity)
    setContent {
        CompositionLocalProvider(LocalContext provides activity) {
            val navController = remember { NavHostController(activity) }
            NavHost(navController, startDestination = path) {
                composable(
                    route = "movie_player/{movieId}/{movieTitle}/{categoryId}",
                    arguments = listOf(navArgument("movieId") { type = NavType.IntType })
                ) { MoviePlayerRoute(navController)(this, it) }
                composable(
                    route = "series_player/{providerCode}/{categoryId}/{seriesId}/{episodeId}/{episodeTitle}",
                    arguments = listOf(navArgument("seriesId") { type = NavType.IntType })
                ) { SeriesPlayerRoute(navController)(this, it) }
            }
        }
    }
    waitUntil(timeoutMillis = 15_000) { readyPlayer != null }
}

/** Reports [type] through the player's report button ([button]) and waits for the result dialog's [answer]. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.report(button: String, type: ReportType, answer: String) {
    onNodeWithContentDescription(button).performClick()
    onNodeWithText(type.label).performClick()
    onNodeWithText("Submit").performClick()
    waitForText(answer)
}
