package com.example.kayaliott.ui.screens

import android.view.KeyEvent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.Player
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.ui.screens.movies.openMovieBrowser
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * The `player/{streamId}/{streamUrl}/{movieTitle}` route as the browser's multi-language movies open it, against the
 * backend stand-in (its HLS manager serves each movie's audio tracks).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class VideoPlayerScreenTest {
    private lateinit var activity: MainActivity
    /**
     * This is a getter, not a stored value: each read follows the view MainActivity holds at that
     * moment, and it is null while no player screen is open.
     */
    private val player get() = MainActivity.currentPlayerView?.player

    /** Opens [movie] from the multi-language movies and waits until it plays. */
    private fun ComposeUiTest.openPlayer(movie: String) {
        activity = openMovieBrowser()
        onNodeWithText("Multi-Language Movies").performClick()
        playAgain(movie)
    }

    /**
     * Waits for the title, taps it, then waits for STATE_READY, so callers can use player straight
     * away.
     */
    private fun ComposeUiTest.playAgain(movie: String) {
        waitForText(movie)
        onNodeWithText(movie).performClick()
        waitUntil(timeoutMillis = 10_000) { player?.playbackState == Player.STATE_READY }
    }

    /**
     * Only ACTION_UP is dispatched, so the screen has to act on the key release.
     */
    private fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))

    @Test
    fun playsRemoteKeysMoveItAndReopeningTheMovieResumesWhereItWasLeft() = runComposeUiTest {
        openPlayer("Ocean Between Us")
        val first = player!!
        assertTrue(first.isPlaying)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(first.isPlaying)
        val paused = first.currentPosition
        // Three steps right and one left leave a net two steps forward; the assertion below
        // implies 10 seconds per step, so a pause at 5,000 ms ends at 25,000 ms.
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // Exact equality holds only because playback is paused while the keys are pressed.
        assertEquals(paused + 20_000, first.currentPosition)

        @Suppress("DEPRECATION")
        runOnIdle { activity.onBackPressed() }
        // currentPlayerView turning null shows the player screen has been left.
        waitUntil(timeoutMillis = 5_000) { MainActivity.currentPlayerView == null }
        playAgain("Ocean Between Us")
        assertNotSame(first, player)
        // A 2-second tolerance lets the reopened player resume slightly away from where the first
        // one was left.
        assertEquals(paused + 20_000.0, player!!.currentPosition.toDouble(), 2_000.0)
    }

    @Test
    fun fasterStepsUpFromAListedSpeedAndLeavesOneOffTheStepsAsItIs() = runComposeUiTest {
        openPlayer("Ocean Between Us")
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitForText("1x")
        // From 1x, + moves to the next listed speed, 1.25x.
        onNodeWithText("+").performClick()
        waitForText("1.25x")
        // 1.1 is set directly on the player, because it is not one of the listed steps.
        AppHost.onMainThread { player!!.setPlaybackSpeed(1.1f) }
        waitForText("1.1x")
        onNodeWithText("+").performClick()
        waitForIdle()
        // Pressing + at 1.1x must leave the speed at 1.1.
        assertEquals(1.1f, player!!.playbackParameters.speed)
    }

    @Test
    fun multiAudioMovieListsItsLanguagesAndChoosingOneSelectsThatTrack() = runComposeUiTest {
        openPlayer("Mountain Echo")
        waitForText("\uD83C\uDFA7 Arabic")
        // The green program key opens the audio-track selector, which lists three tracks.
        press(KeyEvent.KEYCODE_PROG_GREEN)
        waitForText("Select Audio (3)")
        onNodeWithText("English").assertExists()
        onNodeWithText("French").performClick()
        // French is track 2 in the single track group, so choosing it must select that track in
        // the player.
        waitUntil(timeoutMillis = 5_000) { player!!.currentTracks.groups.single().isTrackSelected(2) }
        waitForText("\uD83C\uDFA7 French")
    }
}
