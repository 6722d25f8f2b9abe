/*
 * Saves one playback session straight into AnalyticsStorage before the UI is shown and signed in.
 * It then opens Network's Data Usage screen and checks the session's row and the total. With that
 * single session, the row and the total both read 5.0 MB.
 */
package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.AppHost
import com.example.kayaliott.analytics.AnalyticsSession
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.logIn
import com.example.kayaliott.show
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class DataUsageTest {
    @Test
    fun listsAStoredPlaybackSessionWithItsDataUsed() = runComposeUiTest {
        // Saving between launch and show puts the session in storage before any screen lists it.
        val activity = AppHost.launch().get()
        // The start is ten minutes ago, matching the session's 600_000 ms length.
        val start = System.currentTimeMillis() - 600_000
        // As the player saves a session when it closes: what the tracker's stopTracking() returned
        AnalyticsStorage(activity).saveSession(
            AnalyticsSession("s1", "live_channel", "1002", 1002, start, start + 600_000, 600_000, 5L shl 20, 2_400, 3, 90)
        )
        show(activity)
        logIn()
        onNodeWithContentDescription("Network").performClick()
        onNodeWithText("Data Usage").performClick()

        // The row's title is built from the session's channel id.
        waitForExact("Live channel #1002")
        // The session's row and the total
        assertEquals(2, onAllNodesWithText("5.0 MB").fetchSemanticsNodes().size)
        onNodeWithText("10 min", substring = true).assertExists()
        // The row also shows the session's buffering count.
        onNodeWithText("3 buffering").assertExists()
    }
}
