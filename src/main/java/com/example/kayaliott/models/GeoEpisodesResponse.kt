/*
 * Episode-list result: success flag, seasons, optional note, series details and counts.
 */
package com.example.kayaliott.models

data class GeoEpisodesResponse(
    val success: Boolean,
    val series_id: Int? = null,
    val seasons: List<GeoSeason>,
    val playback_note: String?,
    val series: GeoEpisodesSeriesInfo? = null,
    val total_episodes: Int? = null
)
