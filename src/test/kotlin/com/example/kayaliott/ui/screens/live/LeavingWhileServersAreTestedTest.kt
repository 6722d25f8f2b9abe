/*
 * Opens a live channel while BackendStandIn holds back the request for channel 1001's stream path,
 * so that the server probes are still pending, and then leaves the player. Once the screen has
 * gone, the test releases the held request and checks two things: that BackendStandIn received no
 * error reports, and that no error message is shown. The activity field comes from LivePlayerHost,
 * and the held latch has to be registered before the channel is opened.
 */
package com.example.kayaliott.ui.screens.live

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.AppHost
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.util.concurrent.CountDownLatch

/** The first channel of a run, with no live server chosen yet: its servers are tested (a class of its own, as the choice stays in the process). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class LeavingWhileServersAreTestedTest : LivePlayerHost() {
    @Test
    fun leavingWhileTheServersAreTestedShowsNoErrorAndReportsNone() = runComposeUiTest {
        activity = startSignedIn()
        val probes = CountDownLatch(1)
        // Registering the latch before the click means the probes for 1001 wait until countDown
        // below.
        BackendStandIn.held["/1001.ts"] = probes
        onNodeWithContentDescription("Live TV").performClick()
        waitForText("Kayali News")
        onNodeWithText("Kayali News").performClick()
        waitForText("Loading Stream...")
        // onBackPressed has to run on the main thread, and the call is deprecated, hence the
        // suppression. Leaving while "Loading Stream..." shows means the probes have not answered
        // yet.
        AppHost.onMainThread { @Suppress("DEPRECATION") activity.onBackPressed() }
        // The loading text vanishing proves the screen was left before the probes were released.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Loading Stream...").fetchSemanticsNodes().isEmpty() }
        // Releasing the probes only now makes their replies arrive after the player is gone.
        probes.countDown()
        // The sleep gives the background requests real time to finish. waitForIdle then runs any
        // UI work they posted.
        Thread.sleep(1_000)
        waitForIdle()
        // Comparing against an empty list puts any stray report's content into the failure
        // message.
        assertEquals(emptyList<Any>(), BackendStandIn.errorReports.toList())
        onNodeWithText("An error occurred. Please try again.").assertDoesNotExist()
    }
}
