package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ContentListTest {
    @Test
    fun liveCategoryListsItsChannelsSwitchingReplacesThemAndAChannelOpensTheLivePlayer() = runComposeUiTest {
        showRoutes(signedInActivity(), "content/2/Sports/0")
        waitForExact("Sport Arena 1")

        onNodeWithText("News").performClick()
        waitForExact("Kayali News")
        onNodeWithText("Sport Arena 1").assertDoesNotExist()

        // The first tap previews the channel, the second plays it
        onNodeWithText("Kayali News").performClick()
        onNodeWithText("Kayali News").performClick()
        waitForExact("Live player 1001")
    }
}
