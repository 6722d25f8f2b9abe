/*
 * Builds the series library from ProviderManager's providerData and loadingState flows plus local
 * state holders created here. Choosing a category writes selectedCategory, whether it comes from
 * the first arrival of categories, from focus or from a click. The effect keyed on
 * selectedCategory resets the page to 1 and passes the holders to loadFirstSeriesPage. The grid
 * later calls loadNextSeriesPage with the same holders as its end comes into view. Because the
 * holders are passed as MutableState objects, those helpers can read and write the same state this
 * screen renders. The focused card is tracked so the preview follows it and a requester lets
 * restoreSeriesLibraryFocus go back to it.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.ui.components.PremiumPosterThumbnail
import com.example.kayaliott.ui.theme.BrowserTheme
import com.example.kayaliott.ui.theme.HomeColors

/**
 * Series library: the series categories of every provider on the left, a paged grid of the
 * selected category's series on the right and, above it, a preview of the focused series.
 * Focusing a category selects it; clicking one also moves focus into the grid. onLogout is the
 * top bar's logout: the route sends the user to the login screen.
 */
@Composable
fun SeriesLibraryScreen(
    onSeriesClick: (providerCode: String, categoryId: String, series: GeoSeries) -> Unit,
    onBack: () -> Unit,
    onTabSelected: (Int) -> Unit,
    onSearch: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val providerManager = remember { ProviderManager.getInstance(context) }
    // collectAsState recomposes the screen whenever the manager publishes new provider data or
    // loading progress.
    val providerData by providerManager.providerData.collectAsState()
    val loadingState by providerManager.loadingState.collectAsState()

    // These are kept as MutableState objects rather than delegated vars so that they can be handed
    // to the loading and action helpers.
    val selectedCategory = remember { mutableStateOf<SeriesCategory?>(null) }
    val seriesList = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    val hasNextPage = remember { mutableStateOf(false) }
    val focusedSeries = remember { mutableStateOf<GeoSeries?>(null) }
    val isSeriesLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // The page counter starts at 1 and goes back to 1 whenever a new category is selected.
    val currentPage = remember { mutableIntStateOf(1) }

    // Attached to the grid below and passed to SelectCategoryAndFocusGrid as the target for the
    // category click.
    val seriesGridFocusRequester = remember { FocusRequester() }
    // Attached only to the card equal to focusedSeries, so a request reaches that card when it is
    // composed.
    val lastFocusedItemRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // Runs once per entry, and the categories arrive later through providerData.
        providerManager.initialize()
    }

    // The first category is selected once the providers' categories arrive
    LaunchedEffect(providerData.allCategories) {
        // Only an empty selection is filled, so later updates to the category list keep the user's
        // choice.
        if (selectedCategory.value == null) {
            selectedCategory.value = providerData.allCategories.firstOrNull()
        }
    }

    LaunchedEffect(selectedCategory.value) {
        // Null until the categories arrive, so nothing loads before then.
        val category = selectedCategory.value ?: return@LaunchedEffect
        Log.d("SeriesLibrary", "Loading series of ${category.provider_code}/${category.category_id}")
        // The spinner flag and the page reset come before loadFirstSeriesPage, so the grid shows
        // loading during the request. Writing an equal category leaves the key unchanged, so
        // refocusing the selected category does not reload.
        isSeriesLoading.value = true
        currentPage.intValue = 1
        loadFirstSeriesPage(providerManager, category, seriesList, hasNextPage, focusedSeries, isSeriesLoading)
    }

    // Focus goes back to the last focused card when the user returns to this screen
    LaunchedEffect(Unit) {
        restoreSeriesLibraryFocus(lastFocusedItemRequester)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
    ) {
        SeriesLibraryTopBar(onBack, onTabSelected, onSearch, onLogout)

        Row(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight()
                    .background(HomeColors.backgroundDark),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // While no category exists, a single line shows loading progress with the provider
                // name when there is one, or a none-available message once loading stops.
                if (providerData.allCategories.isEmpty()) {
                    item {
                        Text(
                            text = if (loadingState.isLoading) "Loading ${loadingState.currentProvider ?: "providers"}…"
                                   else "No series categories available",
                            modifier = Modifier.padding(16.dp),
                            color = HomeColors.textSecondary
                        )
                    }
                }
                // No key is given, so rows are keyed by position.
                items(providerData.allCategories) { category ->
                    val isSelected = selectedCategory.value == category
                    // Falls back to the raw provider code when no listed provider has that code.
                    val providerName = providerData.providers.find { it.code == category.provider_code }?.name
                        ?: category.provider_code
                    // SelectCategory and SelectCategoryAndFocusGrid each return a () -> Unit.
                    // onFocusChanged invokes the result at once, while clickable is given it as
                    // the handler.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (isSelected) HomeColors.cardGlassHover else HomeColors.backgroundDark)
                            .onFocusChanged { if (it.isFocused) SelectCategory(category, selectedCategory)() }
                            .clickable(onClick = SelectCategoryAndFocusGrid(category, seriesGridFocusRequester, selectedCategory))
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        Text(
                            text = category.category_name,
                            color = if (isSelected) HomeColors.focusGold else HomeColors.textPrimary,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The count comes from the category itself, not from the pages loaded so
                        // far.
                        Text(
                            text = "$providerName · ${category.series_count} series",
                            color = HomeColors.textMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // The preview sits above the grid in the same column, so the grid gets the
                // remaining height while a series is focused.
                focusedSeries.value?.let { SeriesPreview(it) }
                // gridState is remembered per category, so a new category starts at the top and
                // restarts the grid's paging watcher. The card modifier puts
                // lastFocusedItemRequester only on the card equal to focusedSeries and records
                // each card that gains focus.
                SeriesPosterGrid(
                    seriesList = seriesList.value,
                    isSeriesLoading = isSeriesLoading.value,
                    gridState = remember(selectedCategory.value) { LazyGridState() },
                    loadNextPage = {
                        loadNextSeriesPage(hasNextPage, isLoadingMore, currentPage, selectedCategory, providerManager, seriesList)
                    },
                    cardClick = { series -> SeriesClickAction(selectedCategory, onSeriesClick, series) },
                    cardModifier = { series ->
                        Modifier
                            .then(if (series == focusedSeries.value) Modifier.focusRequester(lastFocusedItemRequester) else Modifier)
                            .onFocusChanged { if (it.isFocused) SetFocusedSeriesAction(series, focusedSeries)() }
                    },
                    modifier = Modifier.focusRequester(seriesGridFocusRequester)
                )
            }
        }
    }
}

/**
 * Back, the tabs (any tab leads home), search and logout.
 */
@Composable
private fun SeriesLibraryTopBar(
    onBack: () -> Unit,
    onTabSelected: (Int) -> Unit,
    onSearch: () -> Unit,
    onLogout: () -> Unit
) {
    // The extra controls go in BackTitleBar's actions slot, so they share its row.
    BackTitleBar(title = "Series", onBack = onBack) {
        Spacer(modifier = Modifier.width(24.dp))
        // Indices of the home tabs
        listOf("Home" to 0, "Live TV" to 2, "Movies" to 3).forEach { (label, index) ->
            TextButton(onClick = { onTabSelected(index) }) {
                Text(label, color = HomeColors.textSecondary)
            }
        }
        // The weighted spacer pushes search and logout to the far end of the bar.
        Spacer(modifier = Modifier.weight(1f))
        IconButton(onClick = onSearch) {
            Icon(Icons.Default.Search, contentDescription = "Search", tint = HomeColors.textPrimary)
        }
        TextButton(onClick = onLogout) {
            Text("Logout", color = HomeColors.textSecondary)
        }
    }
}

/**
 * Back arrow and title of the series, analytics and category screens, then their own [actions].
 */
@Composable
internal fun BackTitleBar(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = HomeColors.textPrimary)
        }
        Column {
            Text(
                text = title,
                color = HomeColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // The subtitle line is left out entirely when it is null.
            subtitle?.let { Text(text = it, color = HomeColors.textSecondary) }
        }
        // Actions run in the row's scope, so callers can use weight, as the series top bar does.
        actions()
    }
}

/**
 * Name, year, genre, rating, seasons and plot of the focused series.
 */
@Composable
private fun SeriesPreview(series: GeoSeries) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(
            text = series.name,
            color = HomeColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // listOfNotNull drops a missing year or genre, and this format uses the device locale for
        // the decimal separator. For example, year 2019, no genre, rating 8.26 and 3 seasons reads
        // 2019 · ⭐ 8.3 · 3 seasons.
        Text(
            text = listOfNotNull(
                series.year?.toString(),
                series.genre,
                "⭐ ${String.format("%.1f", series.rating)}",
                "${series.seasons_count} seasons"
            ).joinToString(" · "),
            color = HomeColors.textSecondary
        )
        // Nothing is shown when plot is null, and a long plot is cut to two lines.
        series.plot?.let {
            Text(text = it, color = HomeColors.textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Poster grid of series with a rating badge on each card. loadNextPage runs when one of the last
 * ten cards comes into view; a spinner shows while the first page loads.
 */
@Composable
internal fun SeriesPosterGrid(
    seriesList: List<GeoSeries>,
    isSeriesLoading: Boolean,
    gridState: LazyGridState,
    loadNextPage: suspend () -> Unit,
    cardClick: (GeoSeries) -> () -> Unit,
    modifier: Modifier = Modifier,
    cardModifier: (GeoSeries) -> Modifier = { Modifier }
) {
    // Keyed on gridState, so a new state restarts the watcher. snapshotFlow emits only when the
    // pair changes, and collect finishes each loadNextPage call before it takes the next pair. For
    // example, with 40 items, showing index 30 or later triggers a load. With fewer than ten
    // items, any visible item does.
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to gridState.layoutInfo.totalItemsCount }
            .collect { (lastVisible, total) ->
                if (lastVisible != null && total > 0 && lastVisible >= total - 10) loadNextPage()
            }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Adaptive columns fit as many columns of at least 140 dp as the width allows. focusGroup
        // groups the cards for focus traversal.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            state = gridState,
            modifier = modifier.fillMaxSize().focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keys are series ids, which must stay unique across all loaded pages.
            items(seriesList, key = { it.id }) { series ->
                Box {
                    // A missing cover becomes an empty URL. The caller's modifier comes first, so
                    // its focus requester and focus listener sit on the card itself.
                    PremiumPosterThumbnail(
                        imageUrl = series.cover ?: "",
                        label = series.name,
                        onClick = cardClick(series),
                        modifier = cardModifier(series).fillMaxWidth().aspectRatio(2f / 3f)
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .background(BrowserTheme.Colors.ratingGold, RoundedCornerShape(4.dp))
                    ) {
                        SeriesGridCardRatingText(series)()
                    }
                }
            }
        }
        // The spinner overlays the grid even when earlier cards are still listed, and the empty
        // message appears only after loading stops.
        if (isSeriesLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = HomeColors.focusGold)
        } else if (seriesList.isEmpty()) {
            Text("No series in this category", modifier = Modifier.align(Alignment.Center), color = HomeColors.textSecondary)
        }
    }
}
