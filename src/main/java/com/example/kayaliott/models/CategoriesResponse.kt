/*
 * Reply listing categories, with a success flag and their total.
 */
package com.example.kayaliott.models

data class CategoriesResponse(
    val success: Boolean,
    val categories: List<Category>,
    val total: Int
)
