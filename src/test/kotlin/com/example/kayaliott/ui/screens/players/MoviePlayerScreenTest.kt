/*
 * Two tests drive the movie player as the browser's detail screens open it. The first plays Desert
 * Storm Rising and uses latches in BackendStandIn.held to delay two replies. One is the check for
 * a movie that is picked in the player's navigator and then superseded. The other is Action's
 * second page, which arrives after Drama is picked. Each time, the test checks that the late reply
 * changes nothing on screen. The second test plays a fresh movie, opens the stats overlay and
 * sends a report. Players are told apart by the identity of readyPlayer from PlayerSteps.
 */
package com.example.kayaliott.ui.screens.players

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.MainActivity
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.ui.screens.movies.openMovieBrowser
import com.example.kayaliott.ui.screens.movies.openMovieDetail
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.util.concurrent.CountDownLatch

/** The movie_player route as the movie browser's detail screens open it, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class MoviePlayerScreenTest {
    @Test
    fun catalogueMoviePlaysAndTheNavigatorPlaysAnotherMovieOfTheCategoryDroppingLateReplies() = runComposeUiTest {
        openMovieBrowser()
        openMovieDetail("Action", "Desert Storm Rising")
        waitForText("A border patrol unit uncovers a smuggling ring in the middle of a sandstorm.")
        // The navigator asks for Action's second page as soon as it lists the first; that page comes late
        val actionPage2 = CountDownLatch(1)
        // The key matches Action's page-2 query, and it is registered before Play so the
        // navigator's first request for that page is held.
        BackendStandIn.held["page=2&limit=30&category_id=10"] = actionPage2
        onNodeWithText("Play").performClick()
        // Up to 15 s for the player to reach the ready state.
        waitUntil(timeoutMillis = 15_000) { readyPlayer != null }
        // This player is kept so the next one can be told apart by identity.
        val first = readyPlayer
        waitForText("Iron Harbor")

        // Iron Harbor's stream answers after Night Pursuit's, which keeps playing
        val ironHarbor = CountDownLatch(1)
        // Held before either click, so the check for 5003 stays pending while Night Pursuit is
        // chosen.
        BackendStandIn.held["/check/5003"] = ironHarbor
        onNodeWithText("Iron Harbor").performClick()
        // Clicking right after Iron Harbor makes Night Pursuit the latest choice while Iron
        // Harbor's reply is still pending.
        onNodeWithText("Night Pursuit").performClick()
        // A ready player other than first can only be Night Pursuit's, since the other reply is
        // still held.
        waitUntil(timeoutMillis = 10_000) { readyPlayer.let { it != null && it !== first } }
        val nightPursuit = readyPlayer
        // Released only now, so the reply arrives after Night Pursuit is already playing.
        ironHarbor.countDown()
        // The sleep plus waitForIdle lets the late reply arrive and any work it posts run.
        Thread.sleep(1_000)
        waitForIdle()
        // assertSame fails if the late reply replaced the player shown.
        assertSame(nightPursuit, MainActivity.currentPlayerView?.player)

        // Action's second page, still coming when Drama is picked, stays out of Drama's list
        onNodeWithText("Drama").performClick()
        waitForText("The Olive Garden")
        // Action's page 2 is released only after Drama's list is showing.
        actionPage2.countDown()
        Thread.sleep(1_000)
        waitForIdle()
        // Action Movie 30 could come only from Action's page 2, so its absence shows the late page
        // was dropped.
        onNodeWithText("Action Movie 30").assertDoesNotExist()
        // Silent Streets shows Drama's own list is still there.
        onNodeWithText("Silent Streets").assertExists()
    }

    @Test
    fun freshMovieShowsItsDetailsPlaysShowsSpeedAndDataAndItsReportGetsTheBackendsAnswer() = runComposeUiTest {
        openMovieBrowser()
        openMovieDetail("Fresh Movies", "Sunrise Protocol")
        waitForText("A satellite engineer receives a message from the future.")
        // The cover image loads after the description text, so it is polled.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Cover").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Play Now").performClick()
        waitUntil(timeoutMillis = 15_000) { readyPlayer != null }
        // The chart button opens the overlay with the speed and data readings.
        onNodeWithText("📊").performClick()
        waitForText("⬇ Speed:")
        onNodeWithText("📦 Data:").assertExists()

        // In this player the report button is named Report Stream Issue and the answer reads
        // Report Sent.
        report("Report Stream Issue", ReportType.NO_AUDIO, "Report Sent")
        val sent = BackendStandIn.reports.single()
        assertEquals("movie", sent.get("content_type").asString)
        // The report names the movie whose detail was opened.
        assertEquals(9001, sent.get("content_id").asInt)
    }
}
