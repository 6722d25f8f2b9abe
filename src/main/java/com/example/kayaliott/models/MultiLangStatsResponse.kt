package com.example.kayaliott.models

// --- Modelos de Respuesta ---

data class MultiLangStatsResponse(
    val success: Boolean,
    val total_movies: Int,
    val total_categories: Int,
    val last_updated: String?
)
