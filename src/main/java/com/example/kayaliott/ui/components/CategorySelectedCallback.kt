package com.example.kayaliott.ui.components

import com.example.kayaliott.models.SeriesCategory

// Class for callback when category is selected
class CategorySelectedCallback(
    private val onCategorySelected: (String) -> Unit,
    private val category: SeriesCategory
) : () -> Unit {
    /**
     * Hands the handler only the category's id, not the whole category object.
     */
    override fun invoke() {
        onCategorySelected(category.category_id)
    }
}
