/*
 * Opens the movie browser's Multi-Language Movies category and narrows it to its Turkish Series
 * Films subcategory. It checks that the list is replaced by that subcategory's movie, showing two
 * audio tracks. Playing Istanbul Rain then has to reach a ready player and list the Turkish audio
 * track.
 */
package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.Player
import com.example.kayaliott.MainActivity
import com.example.kayaliott.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class MultiLangMoviesTest {
    @Test
    fun categoryListsItsMoviesAndAMoviePlaysItsRewrittenUrl() = runComposeUiTest {
        openMovieBrowser()
        onNodeWithText("Multi-Language Movies").performClick()
        waitForText("Ocean Between Us")
        // The subcategory chip appears once the category's contents have loaded.
        waitForText("Turkish Series Films (1)")
        onNodeWithText("Turkish Series Films (1)").performClick()
        // Waiting for Ocean Between Us to disappear shows the list was replaced rather than added
        // to.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ocean Between Us").fetchSemanticsNodes().isEmpty() }
        waitForText("Istanbul Rain")
        onNodeWithText("2 audio", substring = true).assertExists()

        // Its stream_url names port 8080 and the {username}/{password} placeholders; the HLS manager on this machine
        // (port 18080) serves its two audio tracks.
        onNodeWithText("Istanbul Rain").performClick()
        // The player is polled until it is ready, which shows the rewritten URL was reachable.
        waitUntil(timeoutMillis = 10_000) { MainActivity.currentPlayerView?.player?.playbackState == Player.STATE_READY }
        // The headphone label names the Turkish track from the stream's audio.
        waitForText("\uD83C\uDFA7 Turkish")
    }
}
