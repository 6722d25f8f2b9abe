package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MovieDetailTest {
    @Test
    fun catalogueMovieShowsDetailsAndPostersIsFavouritedReportedAndPlayed() = runComposeUiTest {
        val activity = showMovieRoutes("movie/5001/none/10")
        waitForText("Desert Storm Rising")
        onNodeWithText("A border patrol unit uncovers a smuggling ring in the middle of a sandstorm.").assertExists()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Backdrop").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithContentDescription("Desert Storm Rising").fetchSemanticsNodes().single()

        onNodeWithText("Favorite").performClick()
        onNodeWithText("Remove").assertExists()
        assertTrue(FavoritesManager.getInstance(activity).isMovieFavorited(5001))

        onNodeWithText("Report").performClick()
        onNodeWithText("No Video").performClick()
        onNodeWithText("Submit").performClick()
        waitForText("Thank You!")
        val report = BackendStandIn.reports.single()
        assertEquals(listOf("no_video", "movie", "5001"), listOf("report_type", "content_type", "content_id").map { report[it].asString })
        onNodeWithText("OK").performClick()

        onNodeWithText("Play").performClick()
        waitForText("movie_player 5001|Desert Storm Rising|10")
    }
}
