package com.example.kayaliott.ui.components

/**
 * Represents an audio track with its information
 */
data class AudioTrackInfo(
    val index: Int,
    val groupIndex: Int,
    val language: String,
    val label: String,
    val isSelected: Boolean
)
