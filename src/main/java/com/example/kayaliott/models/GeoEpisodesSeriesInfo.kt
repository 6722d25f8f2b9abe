/*
 * Summary of one series: two ids, name, season and episode counts.
 */
package com.example.kayaliott.models

data class GeoEpisodesSeriesInfo(
    val id: Int,
    val series_id: Int,
    val name: String,
    val seasons_count: Int,
    val episodes_count: Int
)
