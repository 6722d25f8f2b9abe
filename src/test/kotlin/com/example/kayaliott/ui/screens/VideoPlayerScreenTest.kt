package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.VideoPlayerRoute
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The `player/{streamId}/{streamUrl}/{movieTitle}` route, hosted with the app's own VideoPlayerRoute
 * (home, which leads there in the app, has not joined yet), against the backend stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class VideoPlayerScreenTest {
    private lateinit var activity: MainActivity
    private val navController by lazy { NavHostController(activity) }
    private val player get() = MainActivity.currentPlayerView?.player

    private fun path(streamUrl: String) =
        "player/5001/${URLEncoder.encode(streamUrl, "UTF-8")}/${URLEncoder.encode("Desert Storm Rising", "UTF-8")}"

    /** Logs in as demo, opens the route for movie 5001 at [streamUrl] and waits until it plays. */
    private fun ComposeUiTest.openPlayer(streamUrl: String) {
        // The activity is built on the main looper, which runs on its own thread in this looper mode
        activity = FutureTask { AppHost.launch().get() }.also { Handler(Looper.getMainLooper()).post(it) }.get(10, TimeUnit.SECONDS)
        val loggedIn = CountDownLatch(1)
        ApiService(activity).login("demo", "demo123") { loggedIn.countDown() }
        assertTrue(loggedIn.await(15, TimeUnit.SECONDS))
        setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                NavHost(navController, startDestination = path(streamUrl)) {
                    composable(
                        route = "player/{streamId}/{streamUrl}/{movieTitle}",
                        arguments = listOf(navArgument("streamId") { type = NavType.IntType })
                    ) { VideoPlayerRoute(navController)(this, it) }
                }
            }
        }
        waitUntil(timeoutMillis = 10_000) { player?.playbackState == Player.STATE_READY }
    }

    private fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))

    @Test
    fun playsRemoteKeysMoveItAndReopeningTheMovieResumesWhereItWasLeft() = runComposeUiTest {
        openPlayer("http://127.0.0.1:8080/hls/movie/5001/demo/demo123/master.m3u8")
        val first = player!!
        assertTrue(first.isPlaying)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(first.isPlaying)
        val paused = first.currentPosition
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(paused + 20_000, first.currentPosition)

        @Suppress("DEPRECATION")
        runOnIdle { activity.onBackPressed() }
        waitUntil(timeoutMillis = 5_000) { MainActivity.currentPlayerView == null }
        runOnIdle { navController.navigate(path("http://127.0.0.1:8080/hls/movie/5001/demo/demo123/master.m3u8")) }
        waitUntil(timeoutMillis = 10_000) { player?.playbackState == Player.STATE_READY }
        assertNotSame(first, player)
        assertEquals(paused + 20_000.0, player!!.currentPosition.toDouble(), 2_000.0)
    }

    @Test
    fun multiAudioMovieListsItsLanguagesAndChoosingOneSelectsThatTrack() = runComposeUiTest {
        openPlayer("http://127.0.0.1:18080/hls/movie/5001/demo/demo123/master.m3u8")
        waitForText("\uD83C\uDFA7 English")
        press(KeyEvent.KEYCODE_PROG_GREEN)
        waitForText("Select Audio (3)")
        onNodeWithText("Arabic").assertExists()
        onNodeWithText("French").performClick()
        waitUntil(timeoutMillis = 5_000) { player!!.currentTracks.groups.single().isTrackSelected(2) }
        waitForText("\uD83C\uDFA7 French")
    }
}
