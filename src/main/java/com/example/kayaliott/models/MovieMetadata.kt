package com.example.kayaliott.models

/**
 * Details of a catalogue movie; duration is in minutes, poster_url a path on the poster proxy.
 */
data class MovieMetadata(
    val stream_id: Int,
    val name: String,
    val poster_url: String?,
    val backdrop_url: String?,
    val plot: String?,
    val genre: String?,
    val director: String?,
    val cast: String?,
    val year: Int?,
    val rating: String?,
    val duration: Int?
)
