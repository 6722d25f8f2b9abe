package com.example.kayaliott.ui.screens.series

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.DataUsageDestination
import com.example.kayaliott.MainActivity
import com.example.kayaliott.SeriesDetailRoute
import com.example.kayaliott.SeriesLibraryRoute
import com.example.kayaliott.api.ApiService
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
 * Until the home route joins MainActivity's NavHost: the routes of these screens registered as
 * KayaliOTTApp registers them, in the activity's context, with "home" and the player routes as
 * placeholders. Home offers "Open series".
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showRoutes(activity: MainActivity, start: String) = setContent {
    CompositionLocalProvider(LocalContext provides activity, LocalConfiguration provides activity.resources.configuration) {
        val navController = rememberNavController()
        NavHost(navController, start) {
            composable("home") {
                TextButton(onClick = { navController.navigate("geo_series_categories") }) { Text("Open series") }
            }
            composable("geo_series_categories") { SeriesLibraryRoute(navController)(this, it) }
            composable(
                route = "series_detail/{providerCode}/{categoryId}/{seriesId}/{seriesName}",
                arguments = listOf(navArgument("seriesId") { type = NavType.IntType })
            ) { SeriesDetailRoute(navController)(this, it) }
            composable("series_player/{providerCode}/{categoryId}/{seriesId}/{episodeId}/{episodeTitle}") {
                Text("Series player ${it.arguments?.getString("episodeId")}")
            }
            composable("analytics") { DataUsageDestination(navController)(this, it) }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForExact(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
