package com.example.kayaliott.ui.screens

import androidx.compose.runtime.Composable
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.components.SplitPanelBrowser

/**
 * One category's live channels, movies or series (contentType 0, 1, 2) with the other categories
 * beside them to switch to; SplitPanelBrowser pages the content of the selected one.
 */
@Composable
fun ContentListScreenWithSwitcher(
    categoryName: String,
    categoryId: String,
    categories: List<Category>,
    contentType: Int,
    onBackClick: () -> Unit,
    onItemClick: (StreamItem) -> Unit
) {
    SplitPanelBrowser(
        categories = categories,
        initialCategoryId = categoryId,
        initialCategoryName = categoryName,
        contentType = contentType,
        onBack = onBackClick,
        onItemClick = onItemClick
    )
}
