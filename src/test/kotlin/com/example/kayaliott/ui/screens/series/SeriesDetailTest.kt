/*
 * Drives the app from the series library into Desert Kings' detail screen, checks that picking
 * Season 2 replaces the listed episodes, then plays one. openDesertKings signs in and opens the
 * detail. waitForExact polls for exact text. The test ends once the player reports ready and marks
 * the chosen episode.
 */
package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.Player
import com.example.kayaliott.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class SeriesDetailTest {
    @Test
    fun secondSeasonListsItsEpisodesAndAnEpisodeOpensTheSeriesPlayer() = runComposeUiTest {
        openDesertKings()

        // The header counts both seasons together (6 episodes), yet only season 1's episodes are
        // listed at first.
        waitForExact("2 seasons · 6 episodes")
        onNodeWithText("Desert Kings S1E1").assertExists()
        onNodeWithText("Season 2").performClick()
        waitForExact("Desert Kings S2E3")
        onNodeWithText("Desert Kings S1E1").assertDoesNotExist()

        onNodeWithText("Desert Kings S2E3").performClick()
        // Ready means the player's load of the episode finished; MainActivity.currentPlayerView is
        // where the player is reached.
        waitUntil(timeoutMillis = 15_000) { MainActivity.currentPlayerView?.player?.playbackState == Player.STATE_READY }
        // The series player's episode list marks the one playing
        onNode(hasText("▶") and hasText("Desert Kings S2E3")).assertExists()
        // No season picker is left on screen, so the player has replaced the detail screen.
        onNodeWithText("Season 2").assertDoesNotExist()
    }
}
