package com.example.kayaliott.models

/**
 * A series category of one provider. series is filled only by
 * ProviderManager.getCategoryWithSeries.
 */
data class SeriesCategory(
    val category_id: String,
    val category_name: String,
    val provider_code: String,
    val series_count: Int,
    val series: List<GeoSeries> = emptyList()
)
