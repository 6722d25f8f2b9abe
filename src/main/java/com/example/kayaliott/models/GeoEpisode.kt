package com.example.kayaliott.models

/**
 * One episode; duration is in seconds, stream_url may hold {username}/{password} placeholders.
 */
data class GeoEpisode(
    val episode_id: String,
    val season_number: Int,
    val episode_number: Int,
    val title: String?,
    val duration: Int?,
    val stream_url: String?
)
