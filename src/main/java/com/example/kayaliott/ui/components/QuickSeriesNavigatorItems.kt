package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory

/**
 * One row of QuickSeriesNavigatorPanel, focusable for the D-pad like the panel's lock row and lit
 * the same way while focused. A row being browsed ([isSelected]) gets a gold tint, the one playing
 * ([isCurrent]) a faint one.
 */
@Composable
internal fun SeriesNavigatorRow(
    isSelected: Boolean,
    isCurrent: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .background(
                when {
                    isFocused -> Color.White.copy(alpha = 0.1f)
                    isSelected -> Color(0xFFD4AF37).copy(alpha = 0.15f)
                    isCurrent -> Color.White.copy(alpha = 0.05f)
                    else -> Color.Transparent
                }
            )
    ) {
        content()
    }
}

/**
 * Category row [index] of the navigator; a click hands its id to [onCategorySelected].
 */
@Composable
fun CategoryItem(
    categories: List<SeriesCategory>,
    selectedCategoryId: String?,
    currentCategoryId: String?,
    onCategorySelected: (String) -> Unit,
    index: Int
) {
    val category = categories[index]
    val isSelected = category.category_id == selectedCategoryId
    SeriesNavigatorRow(
        isSelected = isSelected,
        isCurrent = category.category_id == currentCategoryId,
        onClick = CategorySelectedCallback(onCategorySelected, category)
    ) {
        CategoryNavItem(category, isSelected)()
    }
}

/**
 * Series row [index] of the navigator; a click hands its id to [onSeriesSelected].
 */
@Composable
fun SeriesItem(
    seriesInCategory: List<GeoSeries>,
    selectedSeriesId: Int?,
    currentSeriesId: Int,
    onSeriesSelected: (Int) -> Unit,
    index: Int
) {
    val series = seriesInCategory[index]
    val isSelected = series.id == selectedSeriesId
    SeriesNavigatorRow(
        isSelected = isSelected,
        isCurrent = series.id == currentSeriesId,
        onClick = SeriesSelectedCallback(onSeriesSelected, series)
    ) {
        SeriesNavItem(series, isSelected)()
    }
}

/**
 * Season row [index] (of the sorted [seasonNumbers]) with its episode count; a click hands the
 * season number to [onSeasonSelected].
 */
@Composable
fun SeasonItem(
    seasonNumbers: List<Int>,
    selectedSeasonNumber: Int?,
    episodesBySeason: Map<Int, List<GeoEpisode>>,
    onSeasonSelected: (Int) -> Unit,
    index: Int
) {
    val seasonNumber = seasonNumbers[index]
    val isSelected = seasonNumber == selectedSeasonNumber
    SeriesNavigatorRow(
        isSelected = isSelected,
        isCurrent = false,
        onClick = SeasonSelectedCallback(onSeasonSelected, seasonNumber)
    ) {
        SeasonTitleContent(seasonNumber, isSelected, episodesBySeason[seasonNumber]?.size ?: 0)()
    }
}
