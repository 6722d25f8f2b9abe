/*
 * A series provider; Gson maps the JSON field api_base_url to apiBaseUrl.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class SeriesProvider(
    val name: String,
    val code: String,
    val status: String,
    @SerializedName("api_base_url") val apiBaseUrl: String
)
