package com.example.kayaliott.ui.components

/**
 * Represents the state of the mini player
 */
data class MiniPlayerState(
    val streamId: Int,
    val title: String,
    val posterUrl: String?,
    val streamUrl: String,
    val categoryId: String?,
    val categoryName: String?,
    val currentPosition: Long = 0L,
    val isPlaying: Boolean = true
)
