package com.example.kayaliott.models

/**
 * A series. category_id is "<provider code>:<category id>" or just the category id.
 */
data class GeoSeries(
    val id: Int,
    val series_id: Int,
    val name: String,
    val category_id: String?,
    val cover: String?,
    val plot: String?,
    val genre: String?,
    val year: Int?,
    val cast: String?,
    val rating: Double,
    val backdrop_url: String?,
    val provider_code: String?,
    val seasons_count: Int,
    val episodes_count: Int,
    val last_updated: String?
)
