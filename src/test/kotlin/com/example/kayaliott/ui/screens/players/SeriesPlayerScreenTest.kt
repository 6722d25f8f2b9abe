/*
 * Plays the first episode of Desert Kings from its detail, then switches in the player's navigator
 * to an episode of season 2 and checks that a new player becomes ready. A Buffering report is then
 * sent. The single report in BackendStandIn must name the episode as a series episode and carry
 * metrics.
 */
package com.example.kayaliott.ui.screens.players

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.ui.screens.series.openDesertKings
import com.example.kayaliott.ui.screens.series.waitForExact
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The series_player route as the series detail opens it, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class SeriesPlayerScreenTest {
    @Test
    fun episodePlaysTheNavigatorPlaysAnEpisodeOfAnotherSeasonAndItsReportCarriesTheMetrics() = runComposeUiTest {
        openDesertKings()
        waitForExact("Desert Kings S1E1")
        onNodeWithText("Desert Kings S1E1").performClick()
        // Up to 15 s for the first episode's player to be ready.
        waitUntil(timeoutMillis = 15_000) { readyPlayer != null }
        // This player is kept to tell the next episode's player apart by identity.
        val first = readyPlayer
        waitForText("S2")
        // Choosing S2 in the navigator lists that season's episodes.
        onNodeWithText("S2").performClick()
        waitForText("Desert Kings S2E2")
        onNodeWithText("Desert Kings S2E2").performClick()
        // A ready player other than first shows the season-2 episode started.
        waitUntil(timeoutMillis = 10_000) { readyPlayer.let { it != null && it !== first } }

        report("Report", ReportType.BUFFERING, "Thank You!")
        // single() also fails if a second report was sent.
        val sent = BackendStandIn.reports.single()
        assertEquals("series_episode", sent.get("content_type").asString)
        // The id must be the second episode's, not the first one played.
        assertEquals(7001202, sent.get("content_id").asInt)
        val metrics = sent.getAsJsonObject("metrics")
        // Only the key's presence is checked, not its value.
        assertTrue(metrics.has("stream_quality"))
        // The report is sent after the new player was seen ready, and the metrics must not mark it
        // as buffering.
        assertFalse(metrics.get("buffering").asBoolean)
    }
}
