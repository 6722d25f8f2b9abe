/*
 * Shows the series of one provider category as a poster grid under a back title bar. Seven state
 * holders are remembered here and passed by reference: loadFirstSeriesPage gets them from an
 * effect keyed on providerCode and categoryId, and loadNextSeriesPage gets them from the grid's
 * loadNextPage callback. Both loaders therefore write the same lists and flags that the grid
 * reads. The effect initializes the provider manager before the first page is asked for.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.ui.theme.HomeColors

/**
 * The series of one provider's category in a paged poster grid; a series opens through
 * onSeriesSelect.
 */
@Composable
fun GeoSeriesBrowserScreen(
    providerCode: String,
    categoryId: String,
    categoryName: String,
    onSeriesSelect: (GeoSeries) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps this one manager lookup across recompositions.
    val providerManager = remember { ProviderManager.getInstance(context) }

    val category = remember { mutableStateOf<SeriesCategory?>(null) }
    val seriesList = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    val hasNextPage = remember { mutableStateOf(false) }
    val focusedSeries = remember { mutableStateOf<GeoSeries?>(null) }
    val isSeriesLoading = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Starts at 1 and is handed only to loadNextSeriesPage.
    val currentPage = remember { mutableIntStateOf(1) }

    // The providers must be known before their series can be asked for
    LaunchedEffect(providerCode, categoryId) {
        Log.d("GeoSeriesBrowser", "Loading series of $providerCode/$categoryId")
        providerManager.initialize()
        // The category is stored before the first page loads. Until then category.value is null
        // whenever loadNextSeriesPage reads it.
        val selected = SeriesCategory(categoryId, categoryName, providerCode, 0)
        category.value = selected
        loadFirstSeriesPage(providerManager, selected, seriesList, hasNextPage, focusedSeries, isSeriesLoading)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
    ) {
        BackTitleBar(title = categoryName, onBack = onBack)
        // cardClick maps each series to its own click handler, which forwards that series to
        // onSeriesSelect.
        SeriesPosterGrid(
            seriesList = seriesList.value,
            isSeriesLoading = isSeriesLoading.value,
            gridState = rememberLazyGridState(),
            loadNextPage = {
                loadNextSeriesPage(hasNextPage, isLoadingMore, currentPage, category, providerManager, seriesList)
            },
            cardClick = { series -> { onSeriesSelect(series) } },
            modifier = Modifier.padding(16.dp)
        )
    }
}
