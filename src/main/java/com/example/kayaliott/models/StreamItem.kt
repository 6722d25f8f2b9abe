package com.example.kayaliott.models

/**
 * One live channel, movie or series of a content list. stream_type is "live", "movie" or "series".
 * poster_url, omdb_found and validation_status come only with include_validation=true.
 */
data class StreamItem(
    val stream_id: Int,
    val name: String,
    val stream_type: String,
    val stream_icon: String? = null,
    val category_id: String? = null,
    val rating: String? = null,
    val epg_channel_id: String? = null,
    val movie_duration: String? = null,
    val container_extension: String? = null,
    val cdn_sources: List<String>? = null,
    val poster_url: String? = null,
    val omdb_found: Boolean? = null,
    val validation_status: String? = null
)
