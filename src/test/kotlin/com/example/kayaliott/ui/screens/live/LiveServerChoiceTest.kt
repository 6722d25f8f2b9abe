/*
 * Plays Kayali News on the server that openChannel applies. It then picks us1's only port in the
 * Select Server dialog with the choice remembered, and checks that this manual selection holds for
 * the next channel. Finally it switches auto mode on and checks that the manual selection is
 * dropped and fr1 on port 8080 is back. Each step is checked twice: in GlobalServerManager's
 * stored state, and in the server popup's "Server N - Port X" label.
 */
package com.example.kayaliott.ui.screens.live

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class LiveServerChoiceTest : LivePlayerHost() {
    @Test
    fun aRememberedServerPlaysAndStaysForTheNextChannelAndAutoModeGoesBackToTheBest() = runComposeUiTest {
        openChannel(1001, "Kayali News")
        // Taken after openChannel, so the test reads the state that the screens update.
        val servers = GlobalServerManager.getInstance(activity)

        // us1's only port (8087, "Port H"), remembered
        openServerPopup()
        // The popup opened just above offers Change Server, which reopens the Select Server
        // dialog.
        onNodeWithText("Change Server").performClick()
        waitForText("Select Server")
        onNodeWithText("Remember my choice").assertExists()
        onNodeWithText("Port H").performClick()
        onNodeWithText("Apply").performClick()
        // Polled for up to 10 s, so the stored manual choice is seen before playback is checked.
        waitUntil(timeoutMillis = 10_000) { servers.getManualSelection()?.serverId == "us1" }
        waitUntilPlaying(1001)
        openServerPopup()
        // "Server 2 - Port H" confirms the player itself now uses us1.
        onNodeWithText("Server 2 - Port H").assertExists()

        // The next channel plays on it too
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        // The first CH- only opens the switcher on the playing channel.
        waitForText("OK to switch")
        // The second CH- focuses World News 24, and OK plays it without waiting for the countdown.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntilPlaying(1002)
        openServerPopup()
        // The remembered choice carries over, so channel 1002 also plays on us1.
        onNodeWithText("Server 2 - Port H").assertExists()

        // Auto mode on: the dialog picks the best server again and it is no longer a manual choice
        onNodeWithText("Change Server").performClick()
        waitForText("Select Server")
        // The first toggleable node in the dialog is taken to be the auto-mode switch.
        onAllNodes(isToggleable()).onFirst().performClick()
        onNodeWithText("Apply").performClick()
        // fr1 has priority 1 and answers on 8080, so auto mode lands on it.
        waitUntil(timeoutMillis = 10_000) { servers.getCurrentLiveServer()?.serverId == "fr1" }
        assertNull(servers.getManualSelection())
        // The wait above has already shown that the current server is not null.
        assertEquals(8080, servers.getCurrentLiveServer()!!.port)
        waitUntilPlaying(1002)
        openServerPopup()
        // The popup label confirms the player moved back to fr1's port.
        onNodeWithText("Server 1 - Port A").assertExists()
    }
}
