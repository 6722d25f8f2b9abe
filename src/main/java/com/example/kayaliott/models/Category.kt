package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

/**
 * A content category. The virtual ones ("fresh_movies", "multilang_movies", "megaott_<n>") are
 * built with id/name/movieCount; category_id, category_name and count read the same values.
 */
data class Category(
    @SerializedName("category_id") val id: String,
    @SerializedName("category_name") val name: String,
    @SerializedName("count") val movieCount: String? = null,
    @SerializedName("image_type") val imageType: String? = null
) {
    val category_id: String get() = id
    val category_name: String get() = name
    val count: String? get() = movieCount
}
