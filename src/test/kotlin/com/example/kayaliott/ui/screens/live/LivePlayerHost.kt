package com.example.kayaliott.ui.screens.live

import android.view.KeyEvent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.LiveChannelPlayerRoute
import com.example.kayaliott.MainActivity
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.After
import org.junit.Assert.assertTrue
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Signs in as demo and hosts the app's `livePlayer/{channelId}/{channelTitle}` route with its own
 * LiveChannelPlayerRoute (home, which leads there in the app, has not joined yet). Remote keys go
 * through MainActivity.dispatchKeyEvent.
 */
@OptIn(ExperimentalTestApi::class)
abstract class LivePlayerHost {
    protected lateinit var activity: MainActivity
    private val navController by lazy { NavHostController(activity) }
    private val player get() = MainActivity.currentPlayerView?.player

    /** Opens [channelId]; with no live server chosen yet the servers are tested and the dialog's preselected best one is applied. */
    protected fun ComposeUiTest.openChannel(channelId: Int, title: String) {
        activity = AppHost.launch().get()
        val loggedIn = CountDownLatch(1)
        ApiService(activity).login("demo", "demo123") { loggedIn.countDown() }
        assertTrue(loggedIn.await(15, TimeUnit.SECONDS))
        setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                NavHost(navController, startDestination = "livePlayer/$channelId/${URLEncoder.encode(title, "UTF-8")}") {
                    composable(
                        route = "livePlayer/{channelId}/{channelTitle}",
                        arguments = listOf(
                            navArgument("channelId") { type = NavType.IntType },
                            navArgument("channelTitle") { type = NavType.StringType }
                        )
                    ) { LiveChannelPlayerRoute(navController)(this, it) }
                }
            }
        }
        waitForText("Select Server")
        onNodeWithText("Apply").performClick()
        waitUntilPlaying(channelId)
    }

    protected fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))

    /** The channel id of the last player started, as its first heartbeat told the backend. */
    protected fun startedChannel(): String? = BackendStandIn.heartbeats
        .lastOrNull { it.get("heartbeat_type").asString == "start" }
        ?.getAsJsonObject("content")?.get("id")?.asString

    protected fun ComposeUiTest.waitUntilPlaying(channelId: Int) =
        waitUntil(timeoutMillis = 10_000) { startedChannel() == "$channelId" && player?.playbackState == Player.STATE_READY }

    /** Shows the player's controls (D-pad up) and opens the 🌐 server popup unless it is open. */
    protected fun ComposeUiTest.openServerPopup() {
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitForText("\uD83C\uDF10")
        if (onAllNodesWithText("Change Server").fetchSemanticsNodes().isEmpty()) onNodeWithText("\uD83C\uDF10").performClick()
        waitForText("Change Server")
    }

    @After
    fun detach() {
        MainActivity.onSelectPressed = null
        MainActivity.onBackPressed = null
    }
}
