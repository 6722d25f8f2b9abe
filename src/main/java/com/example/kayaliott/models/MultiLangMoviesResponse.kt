/*
 * One page of movies, with success flag, total, page, limit and pages.
 */
package com.example.kayaliott.models

data class MultiLangMoviesResponse(
    val success: Boolean,
    val total_count: Int,
    val page: Int,
    val limit: Int,
    val pages: Int,
    val movies: List<MultiLangMovie>
)
