/*
 * Paging state: current page, page size, totals and neighbour flags.
 */
package com.example.kayaliott.models

data class Pagination(
    val page: Int,
    val limit: Int,
    val total_items: Int,
    val total_pages: Int,
    val has_next: Boolean,
    val has_previous: Boolean
)
