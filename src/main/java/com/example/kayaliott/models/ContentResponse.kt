/*
 * A page of stream items, its pagination, and optional error texts.
 */
package com.example.kayaliott.models

data class ContentResponse(
    val success: Boolean,
    val data: List<StreamItem>,
    val pagination: Pagination,
    val message: String? = null,
    val error: String? = null
)
