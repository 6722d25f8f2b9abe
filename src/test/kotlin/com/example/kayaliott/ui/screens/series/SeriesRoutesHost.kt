package com.example.kayaliott.ui.screens.series

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.ContentListRoute
import com.example.kayaliott.MainActivity
import com.example.kayaliott.SeriesDetailRoute
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.waitForText
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** MainActivity, launched, after demo has signed in through the login route's own call. */
internal fun signedInActivity(): MainActivity {
    val activity = AppHost.launch().get()
    val done = CountDownLatch(1)
    ApiService(activity).login("demo", "demo123") { done.countDown() }
    done.await(30, TimeUnit.SECONDS)
    return activity
}

/**
 * Until the series and live player routes join MainActivity's NavHost: the routes of these
 * screens registered as KayaliOTTApp registers them, in the activity's context, with the player
 * routes as placeholders that name what they were asked to play.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showRoutes(activity: MainActivity, start: String) = setContent {
    CompositionLocalProvider(LocalContext provides activity, LocalConfiguration provides activity.resources.configuration) {
        val navController = rememberNavController()
        val apiService = remember { ApiService(activity) }
        val allCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
        NavHost(navController, start) {
            composable(
                route = "content/{categoryId}/{categoryName}/{contentType}",
                arguments = listOf(navArgument("contentType") { type = NavType.IntType })
            ) { ContentListRoute(this, it, apiService, navController, allCategories) }
            composable(
                route = "series_detail/{providerCode}/{categoryId}/{seriesId}/{seriesName}",
                arguments = listOf(navArgument("seriesId") { type = NavType.IntType })
            ) { SeriesDetailRoute(navController)(this, it) }
            composable("series_player/{providerCode}/{categoryId}/{seriesId}/{episodeId}/{episodeTitle}") {
                Text("Series player ${it.arguments?.getString("episodeId")}")
            }
            composable("livePlayer/{channelId}/{channelTitle}") {
                Text("Live player ${it.arguments?.getString("channelId")}")
            }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForExact(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Signs demo in on the login screen and waits for home. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.logIn() {
    onNodeWithText("Username").performTextInput("demo")
    onNodeWithText("Password").performTextInput("demo123")
    onNodeWithText("Login").performClick()
    waitForText("Welcome, demo")
}
