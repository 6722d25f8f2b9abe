package com.example.kayaliott.ui.components

import com.example.kayaliott.models.GeoSeries

// Class for callback when series is selected
class SeriesSelectedCallback(
    private val onSeriesSelected: (Int) -> Unit,
    private val series: GeoSeries
) : () -> Unit {
    /**
     * Hands the handler only the series' Int id, not the series object.
     */
    override fun invoke() {
        onSeriesSelected(series.id)
    }
}
