/*
 * One page of series together with its pagination details.
 */
package com.example.kayaliott.models

data class GeoSeriesListResponse(
    val series: List<GeoSeries>,
    val pagination: Pagination
)
