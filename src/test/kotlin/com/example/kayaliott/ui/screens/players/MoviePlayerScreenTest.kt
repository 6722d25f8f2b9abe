package com.example.kayaliott.ui.screens.players

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The movie_player route against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MoviePlayerScreenTest {
    @Test
    fun catalogueMoviePlaysAndTheNavigatorPlaysAnotherMovieOfTheCategory() = runComposeUiTest {
        openPlayerRoute("movie_player/5001/Desert+Storm+Rising/10")
        val first = readyPlayer
        waitForText("Iron Harbor")
        onNodeWithText("Night Pursuit").performClick()
        waitUntil(timeoutMillis = 10_000) { readyPlayer.let { it != null && it !== first } }
    }

    @Test
    fun freshMoviePlaysShowsSpeedAndDataAndItsReportGetsTheBackendsAnswer() = runComposeUiTest {
        openPlayerRoute("movie_player/9001/Sunrise+Protocol/fresh_movies")
        onNodeWithText("📊").performClick()
        waitForText("⬇ Speed:")
        onNodeWithText("📦 Data:").assertExists()

        report("Report Stream Issue", ReportType.NO_AUDIO, "Report Sent")
        val sent = BackendStandIn.reports.single()
        assertEquals("movie", sent.get("content_type").asString)
        assertEquals(9001, sent.get("content_id").asInt)
    }
}
