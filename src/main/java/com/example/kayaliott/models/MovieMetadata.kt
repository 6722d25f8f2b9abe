package com.example.kayaliott.models

/**
 * Details of a catalogue movie; duration is in minutes.
 */
data class MovieMetadata(
    val stream_id: Int,
    val name: String,
    val poster_url: String?,
    val plot: String?,
    val genre: String?,
    val year: String?,
    val rating: String?,
    val duration: Int?
)
