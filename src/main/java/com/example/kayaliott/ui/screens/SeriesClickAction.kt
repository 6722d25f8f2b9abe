/*
 * Forwards a click on one series to onSeriesClick, along with the provider code and category id of
 * the currently selected category.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory

internal class SeriesClickAction(
    private val selectedCategory: MutableState<SeriesCategory?>,
    private val onSeriesClick: Function3<String, String, GeoSeries, Unit>,
    private val series: GeoSeries,
) : Function0<Unit> {
    override operator fun invoke() {
        // With no category selected, the click is ignored and the callback is never called.
        selectedCategory.value?.let { category ->
            onSeriesClick.invoke(
                category.provider_code,
                category.category_id,
                series,
            )
        }
    }
}
