package com.example.kayaliott.ui.dialogs

import android.app.DownloadManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.AppHost
import com.example.kayaliott.show
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The dialogs KayaliOTTApp and the home screen raise at start: updates announced by the backend, and a forced logout. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class StartDialogsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun minorUpdateCanBePutOffForItsVersionAndAMandatoryOneStaysUntilUpdateStartsTheDownload() = runComposeUiTest {
        AppHost.signIn(context)
        var shown by mutableStateOf(AppHost.launch().get())
        // key(shown) makes each new assignment to shown rebuild the content from scratch instead
        // of recomposing the previous activity's UI.
        setContent { key(shown) { shown.composeContent!!() } }
        waitForText("Update Available")
        // Later puts off this version's update; the next launch must remember that choice for the
        // same version.
        onNodeWithText("Later").performClick()
        onNodeWithText("Update Available").assertDoesNotExist()

        shown = AppHost.launch().get()
        waitForText("Welcome, demo")
        // waitForIdle lets any start-up check finish before asserting that the dialog stayed away.
        waitForIdle()
        onNodeWithText("Update Available").assertDoesNotExist()

        BackendStandIn.minVersion = "1.20.0"
        shown = AppHost.launch().get()
        waitForText("Update Required")
        onNodeWithText("Later").assertDoesNotExist()
        onNodeWithText("Update").performClick()
        // The required dialog stays open after Update, so the download is confirmed through the
        // shadow DownloadManager's request count instead.
        onNodeWithText("Update Required").assertExists()
        val downloads = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)
    }

    @Test
    fun forceLogoutNoticeShowsItsReasonAndItsButtonReturnsToLogin() = runComposeUiTest {
        BackendStandIn.reset()
        BackendStandIn.forceLogoutUsers.add("demo")
        show(AppHost.launch().get())
        onNodeWithText("Username").performTextInput("demo")
        onNodeWithText("Password").performTextInput("demo123")
        // Logging in as the marked user gets the session ended by the backend, which raises the
        // Session Ended notice.
        onNodeWithText("Login").performClick()
        waitForText("Session Ended")
        onNodeWithText("Login Again").performClick()
        waitForText("Sign in to continue")
    }
}
