/*
 * Finds Desert Storm Rising through Full Search and opens its detail, waiting for the description
 * and for the title, Cover and Backdrop images named by content description. It sends a No Video
 * report and checks the single report that BackendStandIn received. It then marks the movie as a
 * favourite, goes back twice to home and finds it in the Favorites tab.
 */
package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.AppHost
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class MovieDetailTest {
    @Test
    fun catalogueMovieShowsDetailsAndPostersIsReportedAndItsFavouriteShowsInTheFavouritesTab() = runComposeUiTest {
        val activity = startSignedIn()
        onNodeWithContentDescription("Search").performClick()
        onNodeWithText("Full Search").performClick()
        // The text field is found by its "Search" text, and "desert" is enough to bring up the
        // movie.
        onNodeWithText("Search").performTextInput("desert")
        waitForText("Desert Storm Rising")
        onNodeWithText("Desert Storm Rising").performClick()

        waitForText("A border patrol unit uncovers a smuggling ring in the middle of a sandstorm.")
        // The images appear after the description, so their content descriptions are polled
        // together for up to 10 s.
        waitUntil(timeoutMillis = 10_000) {
            listOf("Desert Storm Rising", "Cover", "Backdrop").all { onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }
        }

        onNodeWithText("Report").performClick()
        onNodeWithText("No Video").performClick()
        onNodeWithText("Submit").performClick()
        waitForText("Thank You!")
        // single() fails unless exactly one report arrived, so a duplicate send would also fail
        // here.
        val report = BackendStandIn.reports.single()
        // Mapping the three keys into one list checks report type, content type and id in a single
        // assertion.
        assertEquals(listOf("no_video", "movie", "5001"), listOf("report_type", "content_type", "content_id").map { report[it].asString })
        onNodeWithText("OK").performClick()

        onNodeWithText("Favorite").performClick()
        // The button reading Remove shows the favourite was stored.
        onNodeWithText("Remove").assertExists()
        // Two back presses leave the detail and then the search, reaching home, whose greeting is
        // awaited.
        repeat(2) { AppHost.onMainThread { @Suppress("DEPRECATION") activity.onBackPressed() } }
        waitForText("Welcome, demo")
        onNodeWithContentDescription("Favorites").performClick()
        // The favourite appears in the Favorites tab after the round trip home.
        waitForText("Desert Storm Rising")
    }
}
