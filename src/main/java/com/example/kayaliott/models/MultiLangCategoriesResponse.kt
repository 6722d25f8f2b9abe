/*
 * Category list result, with a success flag and a total count.
 */
package com.example.kayaliott.models

data class MultiLangCategoriesResponse(
    val success: Boolean,
    val total_count: Int,
    val categories: List<MultiLangCategory>
)
