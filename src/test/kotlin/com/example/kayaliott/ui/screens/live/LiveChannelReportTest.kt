package com.example.kayaliott.ui.screens.live

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.waitForText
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
class LiveChannelReportTest : LivePlayerHost() {
    @Test
    fun reportsShowTheBackendsAnswerUntilTheHourlyLimit() = runComposeUiTest {
        openChannel(1003, "Business Today")
        // sent runs from 0 to 4, so the dialog shows 5 reports left before the first report and 1
        // left before the fifth.
        repeat(5) { sent ->
            press(KeyEvent.KEYCODE_DPAD_UP)
            waitForText("\uD83D\uDEA9")
            onNodeWithText("\uD83D\uDEA9").performClick()
            waitForText("${5 - sent} reports left this hour")
            onNodeWithText("No Audio").performClick()
            onNodeWithText("Submit").performClick()
            waitForText("Thank You!")
            onNodeWithText("Report received").assertExists()
            onNodeWithText("OK").performClick()
        }
        // BackendStandIn.reports keeps reports in arrival order, so last() is the fifth report.
        val report = BackendStandIn.reports.last()
        assertEquals(5, BackendStandIn.reports.size)
        assertEquals(1003, report.get("content_id").asInt)
        assertEquals("no_audio", report.get("report_type").asString)
        // Port 8080 on fr1 is the server that openChannel applied from the dialog's preselection.
        assertEquals("http://127.0.0.1:8080/live/demo/demo123/1003.ts", report.get("stream_url").asString)
        assertEquals("fr1", report.getAsJsonObject("server").get("server_id").asString)

        // A sixth report in the same hour cannot be sent
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitForText("\uD83D\uDEA9")
        onNodeWithText("\uD83D\uDEA9").performClick()
        // With five reports already sent this hour, the dialog shows none left.
        waitForText("No reports left this hour")
        // A disabled Submit is how the limit shows, so no sixth report can be filed.
        onNodeWithText("Submit").assertIsNotEnabled()
    }
}
