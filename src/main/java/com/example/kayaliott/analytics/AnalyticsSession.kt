package com.example.kayaliott.analytics

/**
 * A finished playback session, as UnifiedAnalyticsTracker.stopTracking() returns it and
 * AnalyticsStorage keeps it for the data-usage screen. Times are epoch ms.
 */
data class AnalyticsSession(
    val sessionId: String,
    val contentType: String,
    val contentId: String,
    val channelId: Int?,
    val startTime: Long,
    val endTime: Long,
    val durationMs: Long,
    val bytesDownloaded: Long,
    val avgSpeedKbps: Long,
    val bufferingEvents: Int,
    val experienceScore: Int
)
