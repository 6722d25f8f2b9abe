package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.analytics.AnalyticsSession
import com.example.kayaliott.analytics.AnalyticsStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class DataUsageTest {
    @Test
    fun listsAStoredPlaybackSessionWithItsDataUsed() = runComposeUiTest {
        val activity = signedInActivity()
        val start = System.currentTimeMillis() - 600_000
        // As the player saves a session when it closes: what the tracker's stopTracking() returned
        AnalyticsStorage(activity).saveSession(
            AnalyticsSession("s1", "live", "1002", 1002, start, start + 600_000, 600_000, 5L shl 20, 2_400, 3, 90)
        )
        showRoutes(activity, "analytics")
        waitForExact("Live #1002")
        // The session's row and the total
        assertEquals(2, onAllNodesWithText("5.0 MB").fetchSemanticsNodes().size)
        onNodeWithText("10 min", substring = true).assertExists()
        onNodeWithText("3 buffering").assertExists()
    }
}
