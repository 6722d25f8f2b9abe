package com.example.kayaliott.ui.screens.live

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class LiveChannelPlayerTest : LivePlayerHost() {
    private fun switcherOpen(test: androidx.compose.ui.test.ComposeUiTest) =
        test.onAllNodesWithText("OK to switch", substring = true).fetchSemanticsNodes().isNotEmpty() ||
            test.onAllNodesWithText("Switching to", substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun playsOnTheBestServerAndChannelKeysSwitchAfterTheCountdownOrOkWhileBackCancels() = runComposeUiTest {
        // fr1 (priority 1) answers on 8080 only; 8086 is down, us1 has 8087
        openChannel(1002, "World News 24")
        openServerPopup()
        onNodeWithText("Server 1 - Port A").assertExists()
        waitForText(" ms")

        // The first CH+ opens the switcher on the playing channel (once the category's channels are in),
        // the next one moves up to Kayali News, which plays when the countdown runs out
        waitUntil(timeoutMillis = 10_000) { if (!switcherOpen(this)) press(KeyEvent.KEYCODE_CHANNEL_UP); switcherOpen(this) }
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        waitForText("Switching to Kayali News in 10s")
        mainClock.advanceTimeBy(11_000)
        waitUntilPlaying(1001)
        assertTrue(!switcherOpen(this))

        // CH- twice focuses World News 24 again; OK plays it at once
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitUntil(timeoutMillis = 5_000) { switcherOpen(this) }
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitForText("Switching to World News 24")
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
        waitUntilPlaying(1002)

        // BACK closes the switcher and nothing else is played
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitUntil(timeoutMillis = 5_000) { switcherOpen(this) }
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitForText("Switching to Business Today")
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        waitUntil(timeoutMillis = 5_000) { !switcherOpen(this) }
        mainClock.advanceTimeBy(11_000)
        waitForIdle()
        assertEquals("1002", startedChannel())
    }
}
