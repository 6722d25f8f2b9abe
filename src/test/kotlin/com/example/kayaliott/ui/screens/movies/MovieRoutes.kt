package com.example.kayaliott.ui.screens.movies

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.MovieDetailDestination
import com.example.kayaliott.MultiLangMoviesDestination
import com.example.kayaliott.SearchDestination
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.api.awaitCallback
import java.net.URLDecoder

/**
 * Until the home route joins: launches MainActivity, signs demo in against the backend stand-in and shows, in the
 * activity's context, a NavHost with the movie routes as MainActivity.2 registers them, starting at [start]. The
 * player routes, not joined yet, show the arguments they were given as "<route> <arg>|<arg>|<arg>".
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showMovieRoutes(start: String): MainActivity {
    val activity = AppHost.launch().get()
    check(awaitCallback { done -> ApiService(activity).login("demo", "demo123", done) }.isSuccess)
    setContent {
        CompositionLocalProvider(LocalContext provides activity) {
            val navController = rememberNavController()
            NavHost(navController, startDestination = start) {
                composable("search") { SearchDestination(navController)(this, it) }
                composable("multilang_movies") { MultiLangMoviesDestination(navController)(this, it) }
                composable(
                    route = "movie/{streamId}/{originalPoster}/{categoryId}",
                    arguments = listOf(
                        navArgument("streamId") { type = NavType.IntType },
                        navArgument("originalPoster") { type = NavType.StringType },
                        navArgument("categoryId") { type = NavType.StringType }
                    )
                ) { MovieDetailDestination(navController)(this, it) }
                listOf("movie_player/{movieId}/{movieTitle}/{categoryId}", "player/{streamId}/{streamUrl}/{movieTitle}").forEach { route ->
                    composable(route) { entry ->
                        val args = route.split('/').drop(1).map { entry.arguments!!.getString(it.trim('{', '}'))!! }
                        Text("${route.substringBefore('/')} ${args.joinToString("|") { URLDecoder.decode(it, "UTF-8") }}")
                    }
                }
            }
        }
    }
    return activity
}
