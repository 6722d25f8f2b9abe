/*
 * Submits a report about the current channel through the report manager, then fills the state
 * behind a result dialog with a title, message, icon and colour that depend on the kind of result
 * returned. isSubmittingReport and showReportDialog are cleared once the submit call returns,
 * whichever result it gives.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.ReportType

internal suspend fun submitChannelReport(
    reportManager: ChannelReportManager,
    reportType: ReportType,
    globalServerManager: GlobalServerManager,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    analyticsTracker: MutableState<UnifiedAnalyticsTracker?>,
    workingUrl: MutableState<String?>,
    isSubmittingReport: MutableState<Boolean>,
    showReportDialog: MutableState<Boolean>,
    reportResultTitle: MutableState<String>,
    reportResultMessage: MutableState<String>,
    reportResultIcon: MutableState<String>,
    reportResultColor: MutableState<Color>,
    showReportResultDialog: MutableState<Boolean>
) {
    // The state is read as submission starts, so the report describes the channel and stream as
    // they were then. The error message argument is left at its default
    val result = reportManager.submitReport(
        reportType = reportType,
        channelId = currentChannelId.value,
        channelTitle = currentChannelTitle.value,
        analyticsTracker = analyticsTracker.value,
        serverCombination = globalServerManager.getCurrentLiveServer(),
        streamUrl = workingUrl.value
    )

    // These flags are cleared before the result is examined, so every branch below starts with the
    // report dialog closed and no submission marked as running.
    isSubmittingReport.value = false
    showReportDialog.value = false

    // Each of the five branches shows the result dialog. Only the title, icon and colour differ
    // between them, and the message is always taken from the result itself.
    when (result) {
        is ReportResult.Success -> {
            reportResultTitle.value = "Thank You!"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u2705"
            reportResultColor.value = Color(0xFF4CAF50)
            showReportResultDialog.value = true
        }
        is ReportResult.RateLimited -> {
            reportResultTitle.value = "Please Wait"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u23f1\ufe0f"
            reportResultColor.value = Color(0xFFFFA500)
            showReportResultDialog.value = true
        }
        is ReportResult.NetworkError -> {
            reportResultTitle.value = "Connection Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\ud83d\udce1"
            reportResultColor.value = Color(0xFFFF5252)
            showReportResultDialog.value = true
        }
        is ReportResult.ServerError -> {
            reportResultTitle.value = "Service Unavailable"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u26a0\ufe0f"
            reportResultColor.value = Color(0xFFFFA500)
            showReportResultDialog.value = true
        }
        is ReportResult.AuthError -> {
            reportResultTitle.value = "Authentication Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\ud83d\udd12"
            reportResultColor.value = Color(0xFFFF5252)
            showReportResultDialog.value = true
        }
    }
}
