package com.example.kayaliott.data

/**
 * Represents a single watch progress entry for the Continue Watching feature
 */
data class WatchProgress(
    val contentId: String,        // Unique ID for the content
    val contentType: String,      // Content type
    val title: String,            // Display title
    val thumbnail: String? = null,// Cover image URL
    val progress: Float,          // 0.0 to 1.0 (fraction watched)
    val positionMs: Long,         // Current playback position in milliseconds
    val durationMs: Long,         // Total duration in milliseconds
    val lastWatched: Long,        // Timestamp (millis) when last watched
    val categoryId: String? = null,
    val seriesInfo: SeriesInfo? = null  // Only for series episodes
)
