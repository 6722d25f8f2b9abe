/*
 * Reply carrying a movie's metadata, or an error text.
 */
package com.example.kayaliott.models

data class MovieMetadataResponse(
    val success: Boolean,
    val data: MovieMetadata?,
    val error: String?
)
