/*
 * One category: numeric id, its name and how many movies it holds.
 */
package com.example.kayaliott.models

data class MultiLangCategory(
    val category_id: Int,
    val category_name: String,
    val movie_count: Int
)
