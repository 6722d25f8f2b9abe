/*
 * Fetches page 1 of a category's series, 50 items per page, and writes the list, the next-page
 * flag and the first focused item into state that the caller owns. It only clears isSeriesLoading;
 * setting it to true is left to the caller.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory

internal suspend fun loadFirstSeriesPage(
    providerManager: ProviderManager,
    category: SeriesCategory,
    seriesList: MutableState<List<GeoSeries>>,
    hasNextPage: MutableState<Boolean>,
    focusedSeries: MutableState<GeoSeries?>,
    isSeriesLoading: MutableState<Boolean>,
) {
    val result =
        providerManager.getSeriesForCategory(
            category.provider_code,
            category.category_id,
            1,
            50,
        )
    if (result.isSuccess) {
        val response = result.getOrThrow()
        // This replaces the list rather than appending, so series from any earlier category are
        // dropped.
        seriesList.value = response.series
        hasNextPage.value =
            response.pagination.has_next
        // If a successful page is empty, the focused series keeps its previous value rather than
        // being cleared.
        if (seriesList.value.isNotEmpty()) {
            focusedSeries.value = seriesList.value.get(0)
        }
    } else {
        seriesList.value = emptyList()
        hasNextPage.value = false
    }
    // Loading ends even on failure, which leaves an empty list with no next page.
    isSeriesLoading.value = false
}
