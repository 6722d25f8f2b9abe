/*
 * Sends one report for the current episode through ChannelReportManager, then closes the report
 * dialog and fills the result dialog from whichever ReportResult comes back. Every input and
 * output is a Compose MutableState owned by the caller, so these writes are what update the
 * screen. The function is suspend, so it has to run inside a coroutine.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.ReportType

/**
 * Submits a report for the current episode with content type "series_episode"
 * and shows the result dialog.
 */
internal suspend fun submitSeriesEpisodeReport(
    manager: ChannelReportManager,
    type: ReportType,
    currentEpisodeId: MutableState<String>,
    currentEpisodeTitle: MutableState<String>,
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
    // The episode id string is parsed to Int for channelId, and a non-numeric or empty id falls
    // back to 0. For example, "42" sends 42 and "ep-7" sends 0. Notes are always null here, and
    // streamUrl is null whenever no working URL is held.
    val result = manager.submitReport(
        reportType = type,
        channelId = currentEpisodeId.value.toIntOrNull() ?: 0,
        channelTitle = currentEpisodeTitle.value,
        analyticsTracker = analyticsTracker.value,
        notes = null,
        contentType = "series_episode",
        streamUrl = workingUrl.value
    )
    // Both flags are cleared only after submitReport returns, so the submitting state lasts for
    // the whole call. If submitReport throws, neither flag is reset here.
    isSubmittingReport.value = false
    showReportDialog.value = false
    // Each branch copies result.message unchanged and differs only in title, icon and color. Every
    // branch sets showReportResultDialog last, so the dialog opens with its content already in
    // place.
    when (result) {
        is ReportResult.Success -> {
            reportResultTitle.value = "Thank You!"; reportResultMessage.value =
                result.message; reportResultIcon.value = "✅"; reportResultColor.value =
                Color(0xFF4CAF50); showReportResultDialog.value = true
        }
        is ReportResult.RateLimited -> {
            reportResultTitle.value = "Please Wait"; reportResultMessage.value =
                result.message; reportResultIcon.value = "\u23F1\uFE0F"; reportResultColor.value =
                Color(0xFFFFA500); showReportResultDialog.value = true
        }
        is ReportResult.NetworkError -> {
            reportResultTitle.value = "Connection Error"; reportResultMessage.value =
                result.message; reportResultIcon.value = "📡"; reportResultColor.value =
                Color(0xFFFF5252); showReportResultDialog.value = true
        }
        is ReportResult.ServerError -> {
            reportResultTitle.value = "Server Error"; reportResultMessage.value =
                result.message; reportResultIcon.value = "\u26A0\uFE0F"; reportResultColor.value =
                Color(0xFFFF9800); showReportResultDialog.value = true
        }
        is ReportResult.AuthError -> {
            reportResultTitle.value = "Authentication Error"; reportResultMessage.value =
                result.message; reportResultIcon.value = "🔒"; reportResultColor.value =
                Color(0xFFFF5252); showReportResultDialog.value = true
        }
    }
}
