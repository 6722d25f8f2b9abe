/*
 * Reply with a success flag and the series categories.
 */
package com.example.kayaliott.models

data class GeoSeriesCategoriesResponse(
    val success: Boolean,
    val categories: List<GeoSeriesCategory>
)
