package com.example.kayaliott.ui.screens.live

import android.view.KeyEvent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import com.example.kayaliott.MainActivity
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.After

/**
 * Starts MainActivity, signs demo in and opens a channel from home's Live TV tab, which leads to the
 * `livePlayer/{channelId}/{channelTitle}` route. Remote keys go through MainActivity.dispatchKeyEvent.
 */
@OptIn(ExperimentalTestApi::class)
abstract class LivePlayerHost {
    protected lateinit var activity: MainActivity
    private val player get() = MainActivity.currentPlayerView?.player

    /** Opens [title]; with no live server chosen yet the servers are tested and the dialog's preselected best one is applied. */
    protected fun ComposeUiTest.openChannel(channelId: Int, title: String) {
        activity = startSignedIn()
        onNodeWithContentDescription("Live TV").performClick()
        waitForText(title)
        onNodeWithText(title).performClick()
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
