/*
 * Callback object that, when invoked, writes its captured category into the shared
 * selected-category state.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.models.SeriesCategory

internal class SelectCategory(
    private val category: SeriesCategory,
    private val selectedCategory: MutableState<SeriesCategory?>,
) : Function0<Unit> {
    override operator fun invoke() {
        selectedCategory.value = category
    }
}
