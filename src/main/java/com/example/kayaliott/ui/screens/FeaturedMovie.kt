package com.example.kayaliott.ui.screens

/**
 * Data class для фильма
 */
data class FeaturedMovie(
    val id: String,
    val title: String,
    val posterUrl: String?,
    val rating: Float = 0f,
    val year: Int? = null,
    val genre: String? = null,
    val streamUrl: String? = null
)
