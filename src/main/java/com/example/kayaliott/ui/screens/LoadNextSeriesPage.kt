/*
 * Appends the next 50-item page of the selected category to the series list. A guard lets only one
 * load run at a time, and none once the last page has been reached.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory

internal suspend fun loadNextSeriesPage(
    hasNextPage: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    selectedCategory: MutableState<SeriesCategory?>,
    providerManager: ProviderManager,
    seriesList: MutableState<List<GeoSeries>>,
) {
    // isLoadingMore is set before the suspending fetch, so repeated triggers during a load return
    // here instead of requesting the same page twice.
    if (!hasNextPage.value || isLoadingMore.value) return
    val category = selectedCategory.value ?: return
    isLoadingMore.value = true
    val nextPage = currentPage.intValue + 1
    val result =
        providerManager.getSeriesForCategory(
            category.provider_code,
            category.category_id,
            nextPage,
            50,
        )
    if (result.isSuccess) {
        val response = result.getOrThrow()
        seriesList.value = seriesList.value + response.series
        hasNextPage.value =
            response.pagination.has_next
        // The page counter advances only on success, so a failed fetch retries the same page next
        // time; for example, currentPage 2 requests page 3 and stores 3 only if that page arrives.
        currentPage.intValue = nextPage
    }
    // This is cleared on failure too; otherwise every later load would be blocked by the guard.
    isLoadingMore.value = false
}
