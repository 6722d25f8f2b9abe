/*
 * One movie record; only id, name, category_id and audio_tracks are non-nullable, so every other
 * field may be null.
 */
package com.example.kayaliott.models

data class MultiLangMovie(
    val id: Int,
    val name: String,
    val year: Int?,
    val category_id: Int,
    val category_name: String?,
    val rating: Double?,
    val duration: Int?,
    val poster_url: String?,
    val backdrop_url: String?,
    val description: String?,
    val audio_tracks: Int,
    val stream_url: String?,
    val repaired_at: String?
)
