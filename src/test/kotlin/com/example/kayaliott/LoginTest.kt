package com.example.kayaliott

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class LoginTest {
    private fun androidx.compose.ui.test.ComposeUiTest.signIn(username: String, password: String) {
        onNodeWithText("Username").performTextInput(username)
        onNodeWithText("Password").performTextInput(password)
        onNodeWithText("Login").performClick()
    }

    @Test
    fun startsAtLoginAndRefusesWrongPasswordEmptyFieldsAndExpiredAccounts() = runComposeUiTest {
        show(AppHost.launch().get())
        onNodeWithText("Sign in to continue").assertExists()
        onNodeWithText("Login").performClick()
        onNodeWithText("Please enter your username and password").assertExists()
        signIn("demo", "wrong")
        waitForText("Invalid username or password")
        onNodeWithText("Sign in to continue").assertExists()
        onNodeWithText("Username").performTextClearance()
        onNodeWithText("Password").performTextClearance()
        signIn("expired", "expired123")
        waitForText("expired")
        onNodeWithText("Sign in to continue").assertExists()
    }
}
