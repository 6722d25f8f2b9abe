/*
 * Drives MainActivity's login screen through the Compose desktop test host, with AppHost launching
 * the activity against BackendStandIn. One test checks the messages for empty fields, a wrong
 * password and an expired account, and that each leaves the login screen shown. The other checks
 * that a sign-in with the toggle turned on still holds when the activity is launched again. It
 * also checks that, once the account expires, a further launch returns to login with the username
 * filled in.
 */
package com.example.kayaliott

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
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
        // Both fields are still empty at this point.
        onNodeWithText("Login").performClick()
        onNodeWithText("Please enter your username and password").assertExists()
        signIn("demo", "wrong")
        waitForText("Invalid username or password")
        onNodeWithText("Sign in to continue").assertExists()
        // performTextInput adds to the text a field already holds, so both fields are cleared
        // before the next attempt.
        onNodeWithText("Username").performTextClearance()
        onNodeWithText("Password").performTextClearance()
        signIn("expired", "expired123")
        // waitForText matches substrings, so any message that contains "expired" passes.
        waitForText("expired")
        onNodeWithText("Sign in to continue").assertExists()
    }

    @Test
    fun rightPasswordLeadsHomeTheNextStartBeginsThereAndRememberMePrefillsTheLoginWhenTheSessionEnds() = runComposeUiTest {
        BackendStandIn.tokenLifetimeSeconds = 60
        var shown by mutableStateOf(AppHost.launch().get())
        // key(shown) throws away the previous activity's composition whenever shown changes, so
        // each launch composes from scratch.
        setContent { key(shown) { shown.composeContent!!() } }
        // onNode fails unless exactly one node matches, so the login screen must have a single
        // toggleable node.
        onNode(isToggleable()).performClick()
        signIn("demo", "demo123")
        waitForText("Welcome, demo")

        // A fresh launch that reaches home without a login shows that the session was kept.
        shown = AppHost.launch().get()
        waitForText("Welcome, demo")
        onNodeWithText("Sign in to continue").assertDoesNotExist()

        BackendStandIn.expireAccount("demo")
        shown = AppHost.launch().get()
        waitForText("Sign in to continue")
        // This node exists only because the username field was filled in with "demo".
        onNodeWithText("demo").assertExists()
    }
}
