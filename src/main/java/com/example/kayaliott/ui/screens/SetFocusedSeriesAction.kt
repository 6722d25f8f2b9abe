/*
 * Callback object that, when invoked, writes its captured series into the shared focused-series
 * state, replacing whatever series was focused before.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.models.GeoSeries

internal class SetFocusedSeriesAction(
    private val series: GeoSeries,
    private val focusedSeries: MutableState<GeoSeries?>,
) : Function0<Unit> {
    override operator fun invoke() {
        focusedSeries.value = series
    }
}
