/*
 * Used as a no-argument callback, it stores its category as the selected one and then moves focus
 * to the series grid through the given requester, in that order.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.example.kayaliott.models.SeriesCategory

internal class SelectCategoryAndFocusGrid(
    private val category: SeriesCategory,
    private val seriesGridFocusRequester: FocusRequester,
    private val selectedCategory: MutableState<SeriesCategory?>,
) : Function0<Unit> {
    override operator fun invoke() {
        selectedCategory.value = category
        seriesGridFocusRequester.requestFocus()
    }
}
