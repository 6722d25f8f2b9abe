package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.example.kayaliott.models.Category
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * Category sidebar of SplitPanelBrowser: a PremiumSidebar (header, icons, counts) whose rows take
 * [focusRequester] for D-pad entry. When [onNavigateToMultiLang] is given, the virtual
 * "multilang_movies" category opens the multi-language screen instead of being selected, as on the
 * home screen. [onFocusChanged] reports whether focus is inside the panel; [isSidebarFocused] is
 * the caller's copy of that flag, and the rows already show their own focus.
 */
@Composable
fun CategoryPanel(
    categories: List<Category>,
    selectedCategoryId: String,
    onCategorySelect: (Category) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onNavigateToMultiLang: (() -> Unit)? = null,
    contentType: Int = 1,
    isSidebarFocused: Boolean = false,
    onFocusChanged: ((Boolean) -> Unit)? = null
) {
    PremiumSidebar(
        categories = categories,
        selectedCategoryId = selectedCategoryId,
        onCategorySelect = { category ->
            if (category.category_id == "multilang_movies" && onNavigateToMultiLang != null) {
                onNavigateToMultiLang()
            } else {
                onCategorySelect(category)
            }
        },
        modifier = modifier.onFocusChanged { onFocusChanged?.invoke(it.hasFocus) },
        contentType = contentType,
        focusRequester = focusRequester
    )
}

/**
 * The sidebar of SplitPanelBrowserPaddingContent: a CategoryPanel [sidebarWidthFraction] of the
 * row wide. Picking a category writes its id and name into the states; on narrow screens it also
 * hides the sidebar so the grid gets the room.
 */
@Composable
fun SidebarPanel(
    categories: List<Category>,
    onNavigateToMultiLang: (() -> Unit)?,
    isWideScreen: Boolean,
    contentType: Int,
    sidebarWidthFraction: Float,
    firstSidebarItemFocusRequester: FocusRequester,
    selectedCategoryIdState: MutableState<String>,
    selectedCategoryNameState: MutableState<String>,
    showSidebarState: MutableState<Boolean>
) {
    CategoryPanel(
        categories = categories,
        selectedCategoryId = selectedCategoryIdState.value,
        onCategorySelect = { category ->
            selectedCategoryIdState.value = category.category_id
            selectedCategoryNameState.value = category.category_name
            if (!isWideScreen) showSidebarState.value = false
        },
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(sidebarWidthFraction)
            .background(BrowserTheme.Colors.surface),
        focusRequester = firstSidebarItemFocusRequester,
        onNavigateToMultiLang = onNavigateToMultiLang,
        contentType = contentType
    )
}
