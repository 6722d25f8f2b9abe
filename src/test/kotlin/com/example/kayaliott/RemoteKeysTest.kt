/*
 * Checks MainActivity's remote-key handling with an ExoPlayer attached through the static
 * currentPlayerView. Play/pause and centre toggle playback, right seeks forward 10 s, and rewind
 * seeks back 30 s. Left and fast-forward stop at the ends of the media. The test also checks that
 * digit, red, channel-up, back and enter keys reach the static callbacks in order, and that
 * leaving the activity enters picture-in-picture.
 */
package com.example.kayaliott

import android.view.KeyEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RemoteKeysTest {
    @After
    fun detach() {
        MainActivity.currentPlayerView = null
        MainActivity.onNumberKeyPressed = null
        MainActivity.onRedButtonPressed = null
        MainActivity.onChannelUpPressed = null
        MainActivity.onBackPressed = null
        MainActivity.onSelectPressed = null
    }

    @Test
    fun remoteKeysDriveThePlayerAndTheRegisteredCallbacksAndHomeEntersPictureInPicture() {
        val controller = AppHost.launch()
        val activity = controller.get()
        val player = ExoPlayer.Builder(activity).build()
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:8080/hls/movie/5001/demo/demo123/master.m3u8"))
        player.playWhenReady = true
        player.prepare()
        val deadline = System.currentTimeMillis() + 10_000
        // The player reports its state through the main looper, which in this looper mode only
        // runs when idled. The loop therefore pumps it for up to 10 s until the player is ready.
        while (player.playbackState != Player.STATE_READY && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        MainActivity.currentPlayerView = PlayerView(activity).also { it.player = player }
        // Only the up action is sent, so every check below relies on the activity acting on key
        // release.
        fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))

        assertTrue(player.isPlaying)
        // dispatchKeyEvent returns true when the key was consumed.
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertFalse(player.isPlaying)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.isPlaying)

        player.seekTo(25_000)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // From 25 s the right key lands near 35 s. The 500 ms tolerance allows for the playback
        // moving on in between.
        assertEquals(35_000.0, player.currentPosition.toDouble(), 500.0)
        press(KeyEvent.KEYCODE_MEDIA_REWIND)
        // Rewind takes 35 s back to 5 s, a 30 s step.
        assertEquals(5_000.0, player.currentPosition.toDouble(), 500.0)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // From 5 s the left step would go below zero, and the result stops at 0.
        assertEquals(0.0, player.currentPosition.toDouble(), 500.0)
        player.seekTo(player.duration - 5_000)
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // This is an exact equality, so fast-forward near the end must stop at the duration and
        // not beyond it.
        assertEquals(player.duration, player.currentPosition)

        val received = mutableListOf<String>()
        MainActivity.onNumberKeyPressed = { received += "digit $it" }
        MainActivity.onRedButtonPressed = { received += "red" }
        MainActivity.onChannelUpPressed = { received += "channel up" }
        MainActivity.onBackPressed = { received += "back"; true }
        MainActivity.onSelectPressed = { received += "ok"; true }
        listOf(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER)
            .forEach { assertTrue(press(it)) }
        assertEquals(listOf("digit 7", "red", "channel up", "back", "ok"), received)
        // The enter key went to onSelectPressed, which returned true, so playback was not toggled.
        assertTrue("OK handled by the callback leaves playback alone", player.isPlaying)

        // userLeaving delivers the user-leave hint that a Home press would give the activity.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        player.release()
    }
}
