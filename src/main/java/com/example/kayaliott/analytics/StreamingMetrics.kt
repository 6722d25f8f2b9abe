package com.example.kayaliott.analytics

/**
 * A snapshot of one playback session, as the analytics popup and the heartbeats show it.
 * Speeds are in kbps, sizes in bytes, times in ms. experienceScore runs from 0 to 100.
 */
data class StreamingMetrics(
    val contentType: String,
    val contentId: String,
    val channelId: Int? = null,
    val sessionDuration: Long = 0L,
    val currentPositionMs: Long = 0L,
    val bytesDownloaded: Long = 0L,
    val currentSpeedKbps: Long = 0L,
    val avgSpeedKbps: Long = 0L,
    val bufferingEvents: Int = 0,
    val currentResolution: String? = null,
    val experienceScore: Int = 100
)
