package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.kayaliott.waitForText

/** Signs demo in on MainActivity's login screen and waits for home. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.logIn() {
    onNodeWithText("Username").performTextInput("demo")
    onNodeWithText("Password").performTextInput("demo123")
    onNodeWithText("Login").performClick()
    waitForText("Welcome, demo")
}

/** Waits for a text shown exactly so, not as part of a longer one. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForExact(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
