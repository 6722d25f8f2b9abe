/*
 * Checks how ReportSelectionDialog handles its report quota. While reports remain, Submit is
 * disabled until a type is picked and then sends that type once to onReportSelected. When the
 * remaining count drops to zero, the dialog shows its no-reports message and Submit is disabled
 * again. remainingReports comes from a mutable int state, so the test can change it and the dialog
 * recomposes in place.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.ui.theme.Kayali_OTTTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReportDialogsTest {
    @Test
    fun showsRemainingReportsAndDisablesSubmitAtZero() = runComposeUiTest {
        val remaining = mutableIntStateOf(3)
        val submitted = mutableListOf<ReportType>()
        setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                Kayali_OTTTheme {
                    ReportSelectionDialog(
                        channelName = "News HD",
                        remainingReports = remaining.intValue,
                        onReportSelected = { submitted += it },
                        onDismiss = {}
                    )
                }
            }
        }
        onNodeWithText("3 reports left this hour").assertExists()
        // Submit is disabled before any type is selected, even with 3 reports left.
        onNodeWithText("Submit").assertIsNotEnabled()
        onNodeWithText(ReportType.NO_AUDIO.label).performClick()
        onNodeWithText("Submit").performClick()
        // Exactly one report was sent, and it carries the selected type.
        assertEquals(listOf(ReportType.NO_AUDIO), submitted)

        // The count is set to zero without recreating the dialog, so the message and the disabled
        // Submit must follow from the new remainingReports alone.
        remaining.intValue = 0
        onNodeWithText("No reports left this hour. Please try again later.").assertExists()
        onNodeWithText("Submit").assertIsNotEnabled()
    }
}
