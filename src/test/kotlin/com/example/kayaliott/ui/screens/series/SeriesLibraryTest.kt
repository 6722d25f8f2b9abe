/*
 * Opens the series library from home and checks both providers' headers with their series counts.
 * It then pages through a category's grid, opens a series, and backs out twice to home, where a
 * category on the series tab opens its series. Back presses run on the main thread through
 * AppHost.onMainThread.
 */
package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.AppHost
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class SeriesLibraryTest {
    @Test
    fun listsBothProvidersPagesACategoryOpensASeriesAndBackReturnsHomeWhereACategoryOpensItsSeries() = runComposeUiTest {
        val activity = startSignedIn()
        onNodeWithContentDescription("Series").performClick()

        waitForText("CPE Series · 3 series")
        onNodeWithText("VOD Series · 2 series").assertExists()
        waitForExact("Desert Kings")

        onNodeWithText("Comedy").performClick()
        waitForExact("Comedy Show 1")
        // The grid is the scrollable node holding any Comedy Show title; substring matching lets
        // any of them qualify.
        val grid = onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Comedy Show", substring = true)))
        grid.performScrollToNode(hasText("Comedy Show 50"))
        // Page 2 (series 51-55) arrives once the end of page 1 is in view
        waitUntil(timeoutMillis = 15_000) { runCatching { grid.performScrollToNode(hasText("Comedy Show 55")) }.isSuccess }

        onNodeWithText("Comedy Show 55").performClick()
        // The opened series' detail lists its first episode under the series' name.
        waitForExact("Comedy Show 55 S1E1")

        // The first back press leaves the series detail for the library, where Desert Kings shows
        // again.
        AppHost.onMainThread { @Suppress("DEPRECATION") activity.onBackPressed() }
        waitForExact("Desert Kings")
        AppHost.onMainThread { @Suppress("DEPRECATION") activity.onBackPressed() }
        // Home's rail, and it stays: the series tab does not hand off to the library again
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Network").fetchSemanticsNodes().isNotEmpty() }
        // The one-second pause gives the library time to reappear if the series tab handed off to
        // it again, so the next assertion would catch it.
        Thread.sleep(1_000)
        onNodeWithText("CPE Series · 3 series").assertDoesNotExist()
        onNodeWithContentDescription("Network").assertExists()

        // Home's series tab lists the categories; one opens its series
        onNodeWithText("Documentary (VOD Series)").performClick()
        waitForExact("Wild Arabia")
    }
}
