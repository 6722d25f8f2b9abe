/*
 * A season number and the episodes it contains.
 */
package com.example.kayaliott.models

data class GeoSeason(
    val season_number: Int,
    val episodes: List<GeoEpisode>
)
