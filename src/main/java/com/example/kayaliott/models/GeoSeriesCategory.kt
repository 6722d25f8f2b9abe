/*
 * A series category of one provider, with an optional display name.
 */
package com.example.kayaliott.models

data class GeoSeriesCategory(
    val category_id: String,
    val category_name: String,
    val display_name: String?,
    val provider_code: String
)
