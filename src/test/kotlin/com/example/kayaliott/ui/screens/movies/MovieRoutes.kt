package com.example.kayaliott.ui.screens.movies

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.MovieDetailDestination
import com.example.kayaliott.MultiLangMoviesDestination
import com.example.kayaliott.VideoPlayerRoute
import com.example.kayaliott.waitForText
import java.net.URLDecoder

/** Signs demo in on MainActivity's login screen and waits for home. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.logIn() {
    onNodeWithText("Username").performTextInput("demo")
    onNodeWithText("Password").performTextInput("demo123")
    onNodeWithText("Login").performClick()
    waitForText("Welcome, demo")
}

/**
 * For the movie routes whose way in from home (movie_browser) has not joined yet: launches MainActivity, signs demo
 * in and shows, in the activity's context, a NavHost registering the routes as MainActivity.2 does, starting at
 * [start]. movie_player, not joined yet either, shows its arguments as "movie_player <movieId>|<movieTitle>|<categoryId>".
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showMovieRoutes(start: String): NavHostController {
    val activity = AppHost.launch().get()
    AppHost.signIn(activity)
    val navController = NavHostController(activity)
    setContent {
        CompositionLocalProvider(LocalContext provides activity) {
            NavHost(navController, startDestination = start) {
                composable("multilang_movies") { MultiLangMoviesDestination(navController)(this, it) }
                composable(
                    route = "movie/{streamId}/{originalPoster}/{categoryId}",
                    arguments = listOf(navArgument("streamId") { type = NavType.IntType })
                ) { MovieDetailDestination(navController)(this, it) }
                composable(
                    route = "player/{streamId}/{streamUrl}/{movieTitle}",
                    arguments = listOf(navArgument("streamId") { type = NavType.IntType })
                ) { VideoPlayerRoute(navController)(this, it) }
                composable("movie_player/{movieId}/{movieTitle}/{categoryId}") { entry ->
                    val args = listOf("movieId", "movieTitle", "categoryId").map { URLDecoder.decode(entry.arguments!!.getString(it), "UTF-8") }
                    Text("movie_player ${args.joinToString("|")}")
                }
            }
        }
    }
    return navController
}
