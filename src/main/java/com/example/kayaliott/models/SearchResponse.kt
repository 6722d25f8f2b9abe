/*
 * Search reply, with results split into live, movie and series items.
 */
package com.example.kayaliott.models

data class SearchResponse(
    val success: Boolean,
    val results: SearchResults
)

data class SearchResults(
    val live: List<StreamItem>,
    val movies: List<StreamItem>,
    val series: List<StreamItem>
)
