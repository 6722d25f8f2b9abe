package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.kayaliott.startSignedIn

/** Waits for a text shown exactly so, not as part of a longer one. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForExact(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Starts MainActivity, signs demo in and opens Desert Kings' detail from the series library (home's Series tab). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openDesertKings() {
    startSignedIn()
    onNodeWithContentDescription("Series").performClick()
    waitForExact("Desert Kings")
    onNode(hasText("Desert Kings") and hasClickAction()).performClick()
}
