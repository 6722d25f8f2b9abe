/*
 * Opens Live TV's All Categories and picks Sports and then News, checking that the grid shows only
 * the selected category's channels. It then selects Kayali News, plays it from the preview beside
 * the grid and applies the preselected server. The test ends once a heartbeat for 1001 has arrived
 * and the player is ready.
 */
package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.Player
import com.example.kayaliott.MainActivity
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.stubs.server.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class ContentListTest {
    @Test
    fun liveCategoryListsItsChannelsSwitchingReplacesThemAndAChannelOpensTheLivePlayer() = runComposeUiTest {
        startSignedIn()
        onNodeWithContentDescription("Live TV").performClick()
        // All Categories leads to the category list with its channel grid.
        onNodeWithText("All Categories").performClick()
        waitForExact("Sports")
        // hasClickAction singles out the category entry among nodes with the same text.
        onNode(hasText("Sports") and hasClickAction()).performClick()
        waitForExact("Sport Arena 1")

        onNode(hasText("News") and hasClickAction()).performClick()
        waitForExact("Kayali News")
        // Sport Arena 1 disappearing shows the News channels replaced the Sports ones.
        onNodeWithText("Sport Arena 1").assertDoesNotExist()

        // A tap selects the channel for the preview beside the grid, whose Play opens it
        onNode(hasText("Kayali News") and hasClickAction()).performClick()
        onNodeWithText("Play").performClick()
        // The live player: with no server chosen yet it offers the best one first
        waitForExact("Select Server")
        // Apply takes the server the dialog preselected.
        onNodeWithText("Apply").performClick()
        // Unlike LivePlayerHost.startedChannel, this looks at the last heartbeat of any type, and
        // it waits up to 15 s.
        waitUntil(timeoutMillis = 15_000) {
            BackendStandIn.heartbeats.lastOrNull()?.getAsJsonObject("content")?.get("id")?.asString == "1001" &&
                MainActivity.currentPlayerView?.player?.playbackState == Player.STATE_READY
        }
    }
}
