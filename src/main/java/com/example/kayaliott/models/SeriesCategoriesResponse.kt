/*
 * Series categories reply; the list is nullable, so callers must handle null.
 */
package com.example.kayaliott.models

data class SeriesCategoriesResponse(
    val categories: List<SeriesCategory>?
)
