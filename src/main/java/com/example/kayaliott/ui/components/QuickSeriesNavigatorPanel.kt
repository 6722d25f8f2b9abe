/*
 * Renders a four-column picker panel (categories, series, seasons, episodes) whose data and
 * selections all come from parameters, and reports every user choice back through callbacks
 * instead of holding selection state itself. The panel keeps one lazy-list scroll state per column
 * and, after each relevant change, animates each list to the item matching the selected or current
 * id. Seasons are derived by sorting the keys of the episode map, and the episode column shows
 * only the list stored under the selected season number. Loading flags take priority over
 * empty-list messages in the series and episode columns, and the lock row at the top toggles
 * through a separate callback.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory

/**
 * Selected ids win over current ids when deciding where to scroll and what to highlight, so a user
 * browsing another category or series still sees their choice while currentSeriesId and
 * currentEpisodeId keep marking what is playing. Callbacks receive raw ids, or the episode object
 * for episodes, and the caller must feed back updated lists and selections for the panel to
 * change.
 */
@Composable
fun QuickSeriesNavigatorPanel(
    categories: List<SeriesCategory>,
    currentCategoryId: String?,
    selectedCategoryId: String?,
    seriesInCategory: List<GeoSeries>,
    selectedSeriesId: Int?,
    currentSeriesId: Int,
    currentEpisodeId: String,
    episodesBySeason: Map<Int, List<GeoEpisode>>,
    selectedSeasonNumber: Int?,
    isLoadingSeriesList: Boolean,
    isLoadingEpisodes: Boolean,
    onCategorySelected: (String) -> Unit,
    onSeriesSelected: (Int) -> Unit,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (GeoEpisode) -> Unit,
    isLocked: Boolean,
    onLockToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // LazyList states
    val categoryListState = rememberLazyListState()
    // Each column has its own remembered state so its scroll position survives recomposition and
    // can be driven by the LaunchedEffect blocks below independently of the other columns.
    val seriesListState = rememberLazyListState()
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()

    // Sorted season numbers
    val seasonNumbers = remember(episodesBySeason) {
        // Keys are sorted ascending so seasons appear in numeric order regardless of map iteration
        // order, for example keys {3, 1, 2} become [1, 2, 3]; the result is recomputed only when
        // the map instance changes.
        episodesBySeason.keys.sorted()
    }

    // Episodes for selected season
    val episodesForSelectedSeason = remember(episodesBySeason, selectedSeasonNumber) {
        // A null selection and a selected number missing from the map both yield an empty list,
        // which the episode column later distinguishes only by checking selectedSeasonNumber for
        // null.
        if (selectedSeasonNumber != null) {
            episodesBySeason[selectedSeasonNumber] ?: emptyList()
        } else {
            emptyList()
        }
    }

    // Scroll to selected/current category
    LaunchedEffect(selectedCategoryId, currentCategoryId) {
        // The selected category is preferred, falling back to the one currently playing, so
        // opening the panel with no selection lands on the playing category.
        val categoryId = selectedCategoryId ?: currentCategoryId
        // indexOfFirst returns -1 when the id is null or absent from the list, and the guard below
        // then skips scrolling rather than passing an invalid index.
        val idx = categories.indexOfFirst { it.category_id == categoryId }
        if (idx >= 0) {
            categoryListState.animateScrollToItem(idx)
        }
    }

    // Scroll to selected/current series
    LaunchedEffect(selectedSeriesId, seriesInCategory) {
        // Keyed on the series list as well as the selection, so when a new category's series
        // arrive the effect reruns and scrolls to the playing series if it is in that list; with
        // no selection, currentSeriesId is the target.
        val seriesId = selectedSeriesId ?: currentSeriesId
        val idx = seriesInCategory.indexOfFirst { it.id == seriesId }
        if (idx >= 0) {
            seriesListState.animateScrollToItem(idx)
        }
    }

    // Scroll to selected season
    LaunchedEffect(selectedSeasonNumber) {
        // Nothing scrolls while no season is selected; the index is looked up in the sorted list,
        // so selecting season 2 from [1, 2, 3] scrolls to index 1.
        selectedSeasonNumber?.let { seasonNum ->
            val idx = seasonNumbers.indexOf(seasonNum)
            if (idx >= 0) {
                seasonListState.animateScrollToItem(idx)
            }
        }
    }

    // Scroll to current episode
    LaunchedEffect(episodesForSelectedSeason, currentEpisodeId) {
        // Only the playing episode is targeted, so switching to a season that does not contain it
        // leaves the episode list at its existing scroll position because idx is -1.
        val idx = episodesForSelectedSeason.indexOfFirst { it.episode_id == currentEpisodeId }
        if (idx >= 0) {
            episodeListState.animateScrollToItem(idx)
        }
    }

    // Panel container with Categories | Series | Seasons | Episodes
    Surface(
        modifier = modifier
            .width(650.dp)
            .fillMaxHeight(0.7f),
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 16.dp,
            bottomEnd = 16.dp,
            bottomStart = 0.dp
        ),
        color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
        tonalElevation = 8.dp
    ) {
        // Column widths 150 + 200 + 100 + 200 add up to the 650.dp panel width, so changing one
        // width without the others leaves a gap or clips the last column.
        Row(
            modifier = Modifier.fillMaxSize()
        ) {
            // Categories column with lock button at top
            Column(
                modifier = Modifier
                    .width(150.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.3f))
            ) {
                // Lock button at top
                var isLockFocused by remember { mutableStateOf(false) }
                // The whole header row is the lock control, placing a focus target above the
                // category list so it can be reached before any category item.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged {
                            // onFocusChanged sits before focusable in the chain so it observes
                            // this row's own focus, and the flag drives the highlight background
                            // applied further down.
                            isLockFocused = it.isFocused
                        }
                        .focusable()
                        .clickable { onLockToggle() }
                        .background(
                            if (isLockFocused) Color.White.copy(alpha = 0.1f)
                            else Color.Transparent
                        )
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Categories",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // One of two fixed glyphs is shown depending on isLocked; the row only calls
                    // onLockToggle and never flips isLocked itself, so the glyph changes only when
                    // the caller passes a new value.
                    Text(
                        text = if (isLocked) "\uD83D\uDD12" else "\uD83D\uDD13",
                        fontSize = 16.sp
                    )
                }

                // The same thin gold divider separates the header from the list in every column.
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )

                // Scrollable categories list
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = categoryListState
                ) {
                    // Items are addressed by index with the whole list passed in, so CategoryItem
                    // looks up its own entry and compares it against both the selected and current
                    // ids.
                    items(categories.size) { index ->
                        CategoryItem(
                            categories = categories,
                            selectedCategoryId = selectedCategoryId,
                            currentCategoryId = currentCategoryId,
                            onCategorySelected = onCategorySelected,
                            index = index
                        )
                    }
                }
            }

            // Series column
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.2f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Series",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                // weight(1f) gives this box all height left under the header and divider, so the
                // spinner and empty message centre within the remaining area rather than the full
                // column.
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Branch order matters: while loading, the spinner shows even if a stale or
                    // empty list is present, and "No series" appears only once loading has
                    // finished with an empty list.
                    when {
                        isLoadingSeriesList -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = Color(0xFFD4AF37)
                                )
                            }
                        }
                        // An empty list here also means seriesListState has no items, which is
                        // harmless because the scroll effect finds no index and does nothing.
                        seriesInCategory.isEmpty() -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "No series",
                                    color = Color.White.copy(alpha = 0.5f),
                                    fontSize = 12.sp
                                )
                            }
                        }
                        else -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = seriesListState
                            ) {
                                // The series list gets both selectedSeriesId and currentSeriesId
                                // so an item can reflect browsing and playback separately,
                                // mirroring the category column.
                                items(seriesInCategory.size) { index ->
                                    SeriesItem(
                                        seriesInCategory = seriesInCategory,
                                        selectedSeriesId = selectedSeriesId,
                                        currentSeriesId = currentSeriesId,
                                        onSeriesSelected = onSeriesSelected,
                                        index = index
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Seasons column
            Column(
                modifier = Modifier
                    .width(100.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.15f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Seasons",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                // The seasons column has no loading branch; while episodes load and the map is
                // still empty, it shows "No seasons" until the map fills.
                if (seasonNumbers.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No seasons",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )
                    }
                } else {
                    // The season list is built only when seasons exist, and each item receives the
                    // full episode map, presumably to show per-season details alongside its
                    // number.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = seasonListState
                    ) {
                        items(seasonNumbers.size) { index ->
                            SeasonItem(
                                seasonNumbers = seasonNumbers,
                                selectedSeasonNumber = selectedSeasonNumber,
                                episodesBySeason = episodesBySeason,
                                onSeasonSelected = onSeasonSelected,
                                index = index
                            )
                        }
                    }
                }
            }

            // Episodes column
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.1f))
            ) {
                // Header with episode count
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Episodes",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The count badge is left out when the selected season has no episodes, which
                    // also covers the case where no season is selected.
                    if (episodesForSelectedSeason.isNotEmpty()) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFD4AF37).copy(alpha = 0.2f)
                        ) {
                            EpisodeCountLabel(episodesForSelectedSeason)()
                        }
                    }
                }

                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )

                // As in the series column, weight(1f) confines the spinner, message or list to the
                // space below the header.
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // isLoadingEpisodes is checked first, so the loading spinner replaces the
                    // episode list even when the previous season's episodes are still in the map.
                    when {
                        isLoadingEpisodes -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = Color(0xFFD4AF37)
                                )
                            }
                        }
                        // The empty branch serves both the no-selection case and a selected season
                        // with no episodes; the text below tells them apart.
                        episodesForSelectedSeason.isEmpty() -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // selectedSeasonNumber is null only before any season is
                                    // picked; a picked number missing from the map falls into "No
                                    // episodes" because episodesForSelectedSeason resolved it to
                                    // an empty list.
                                    Text(
                                        text = if (selectedSeasonNumber == null) "Select a season" else "No episodes",
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                        else -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = episodeListState
                            ) {
                                // Episode items receive only currentEpisodeId, not a selection id,
                                // so highlighting in this column follows playback and a tap is
                                // reported straight through onEpisodeSelected with the episode
                                // object.
                                items(episodesForSelectedSeason.size) { index ->
                                    EpisodeItem(
                                        episodes = episodesForSelectedSeason,
                                        currentEpisodeId = currentEpisodeId,
                                        onEpisodeSelected = onEpisodeSelected,
                                        index = index
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
