/*
 * Renders the category browser body: animated search bars at the top, then one screen picked by a
 * `when` over the selected tab and the shared loading, error and category state. All state lives
 * in caller-owned MutableState holders. This code reads them, so it recomposes when they change,
 * and writes some of them: tab switches, and the live-category fetch's loading, result and error.
 * That fetch drives the `when` out of the live-channel screen and into the spinner, the error text
 * or the category grid. Taps are turned into StreamItem or GeoSeries objects and passed to the
 * caller's callbacks.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.GeoSeriesCategory
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.theme.BrowserTheme
import com.example.kayaliott.ui.theme.HomeColors

// Scaffold content of the category browser
@Composable
internal fun CategoryBrowserContent(
    padding: PaddingValues,
    selectedTab: MutableIntState,
    subscriptionDaysRemaining: Int,
    onItemClick: (StreamItem) -> Unit,
    onSeriesClick: ((GeoSeries) -> Unit)?,
    onLiveChannelFullscreen: ((Int, String) -> Unit)?,
    username: String,
    onBrowseMovies: (() -> Unit)?,
    apiService: ApiService,
    filteredCategories: List<Category>,
    onCategoryClick: (Category, Int) -> Unit,
    showSearchBars: MutableState<Boolean>,
    globalSearchQuery: MutableState<String>,
    showGlobalResults: MutableState<Boolean>,
    isGlobalSearching: MutableState<Boolean>,
    globalSearchResults: MutableState<List<StreamItem>>,
    categories: MutableState<List<Category>>,
    searchQuery: MutableState<String>,
    showMovieShorts: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    geoSeriesCategories: MutableState<List<GeoSeriesCategory>>,
    onGeoSeriesCategoryClick: ((GeoSeriesCategory) -> Unit)?,
    onSearchClick: () -> Unit,
    onAnalyticsClick: (() -> Unit)?
) {
    // The background is applied before the scaffold padding, so it also paints the padded area
    // under the bars. The padding then insets the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
            .padding(padding)
            .focusGroup(), // Enable focus navigation for D-pad
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Quick Search Bars (Global + Category) - Animated
        AnimatedVisibility(
            visible = showSearchBars.value,
            enter = expandVertically() +
                    fadeIn(),
            exit = shrinkVertically() +
                   fadeOut()
        ) {
            // The search bar gets the same state holders the results card below reads. Any query,
            // result or visibility value it writes shows up there on the next recomposition.
            GlobalSearchBar(
                apiService = apiService,
                selectedTab = selectedTab,
                globalSearchQuery = globalSearchQuery,
                showGlobalResults = showGlobalResults,
                isGlobalSearching = isGlobalSearching,
                globalSearchResults = globalSearchResults,
                onSearchClick = onSearchClick
            )
        }

        // Global search results
        if (showGlobalResults.value && showSearchBars.value) {
            // Both flags must be true. Hiding the search bars also hides the results, even while
            // showGlobalResults is still true.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // The results content gets the showGlobalResults and query holders as well as the
                // results, so it can change or close the results view itself.
                GlobalSearchResultsContent(
                    onItemClick = onItemClick,
                    globalSearchResults = globalSearchResults,
                    showGlobalResults = showGlobalResults,
                    globalSearchQuery = globalSearchQuery
                )
            }
        }

        // Category quick search - Animated
        AnimatedVisibility(
            visible = showSearchBars.value && categories.value.isNotEmpty(),
            enter = expandVertically() +
                    fadeIn(),
            exit = shrinkVertically() +
                   fadeOut()
        ) {
            // This edits only the query text. The grid below renders filteredCategories as passed
            // in by the caller, and the query itself appears only in the no-match message.
            CategoryQuickSearch(searchQuery = searchQuery)
        }

        when {
            // DIAGNOSTIC/UTILITY TABS - These don't need categories or filtering
            // CRITICAL: Check these FIRST before any other conditions!
            selectedTab.intValue == 0 -> {
                // The branches are tried in order. Tabs 0, 1, 5, 6 and 7 match first, so the
                // loading, error and category states below never replace them. Tab 2 matches
                // until its live categories are asked for, tab 3 while showMovieShorts is true,
                // and tab 4 once its geo-series categories are loaded. Otherwise they fall through
                // to the loading, error, grid or placeholder branches like any other content tab.
                WelcomeScreen(
                    onNavigateToTab = { tabIndex -> selectedTab.intValue = tabIndex },
                    subscriptionDaysRemaining = subscriptionDaysRemaining
                )
            }
            // Favorites is one of the utility tabs, so it shows regardless of loading, error or
            // category state.
            selectedTab.intValue == 1 -> {
                // Each favorites callback is adapted to the caller's single item handler. Channels
                // become "live" StreamItems with no icon, and movies become "movie" StreamItems
                // carrying their poster URL.
                FavoritesScreen(
                    onItemClick = { channelId, channelName ->
                        // Convert channel parameters to a live StreamItem
                        val item = StreamItem(
                            stream_id = channelId,
                            name = channelName,
                            stream_type = "live",
                            stream_icon = null
                        )
                        onItemClick(item)
                    },
                    onMovieClick = { movieId, movieTitle, posterUrl ->
                        val item = StreamItem(
                            stream_id = movieId,
                            name = movieTitle,
                            stream_type = "movie",
                            stream_icon = posterUrl
                        )
                        onItemClick(item)
                    },
                    onSeriesClick = { seriesId, seriesTitle, providerCode, categoryId ->
                        // Create minimal GeoSeries and call the handler
                        val composedCategoryId = when {
                            // The provider and category are joined with a colon. For example,
                            // provider "abc" with category "12" gives "abc:12".
                            providerCode != null && categoryId != null -> "$providerCode:$categoryId"
                            // A category without a provider is used as is, and a missing category
                            // gives "0" even when a provider is set. The series id fills the first
                            // two constructor slots and the title the third, and the rest are null
                            // or zero. If onSeriesClick is null, the tap does nothing.
                            categoryId != null -> categoryId
                            else -> "0"
                        }
                        val basicSeries = GeoSeries(
                            seriesId,
                            seriesId,
                            seriesTitle,
                            composedCategoryId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0.0,
                            null,
                            null,
                            0,
                            0,
                            null
                        )
                        onSeriesClick?.invoke(basicSeries)
                    }
                )
            }
            // This matches only while the live list is empty, nothing is loading and no error is
            // set. Setting isLoading below makes the next recomposition fall through to the
            // spinner. After a success the non-empty list selects the category grid. A successful
            // response with an empty list leads back to this screen.
            selectedTab.intValue == 2 && categories.value.isEmpty() && !isLoading.value && errorMessage.value == null -> {
                // Channel taps go to the optional fullscreen callback, and nothing happens if it
                // is null.
                LiveChannelBrowserScreen(
                    onChannelClick = { channelId, channelName ->
                        onLiveChannelFullscreen?.invoke(channelId, channelName)
                    },
                    // The live categories go to the category grid below; leaving the tab clears them.
                    onBrowseCategories = {
                        isLoading.value = true
                        apiService.getLiveCategories(false) { result ->
                            Handler(Looper.getMainLooper()).post {
                                // The result comes through a callback, and posting to the main
                                // looper runs these state writes on the main thread. isLoading is
                                // cleared first, so the spinner ends on success and on failure
                                // alike.
                                isLoading.value = false
                                // A response with success false stores a fixed message. A failure
                                // stores the exception's message, which is a nullable String. If
                                // that message is null, errorMessage stays null and the tab shows
                                // this screen again. errorMessage is never reset here, so after an
                                // error this branch stops matching.
                                result.onSuccess { response ->
                                    if (response.success) categories.value = response.categories
                                    else errorMessage.value = "Failed to load categories"
                                }.onFailure { exception ->
                                    errorMessage.value = exception.message
                                }
                            }
                        }
                    }
                )
            }
            // When showMovieShorts is false, tab 3 falls through to the shared loading, error,
            // grid or placeholder branches.
            selectedTab.intValue == 3 && showMovieShorts.value -> {
                // Movies opened from shorts are tagged with container_extension "shorts", unlike
                // the favorites movie items above, which leave it unset. "Browse categories" is
                // delegated to the optional onBrowseMovies.
                MovieShortsScreen(
                    username = username,
                    onMovieClick = { movieId, movieTitle, posterUrl ->
                        val item = StreamItem(
                            stream_id = movieId,
                            name = movieTitle,
                            stream_type = "movie",
                            stream_icon = posterUrl,
                            container_extension = "shorts"
                        )
                        onItemClick(item)
                    },
                    onBrowseCategories = { onBrowseMovies?.invoke() }
                )
            }
            // Tab 4 shows the geo-series categories, each opening its series.
            selectedTab.intValue == 4 && geoSeriesCategories.value.isNotEmpty() -> {
                // Adaptive fits as many columns of at least 160dp as the width allows. For
                // example, at 800dp wide, 784dp remains inside the padding, and (784 + 10) / (160
                // + 10) gives 4 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each geo category is shown as a plain Category named by display_name,
                    // falling back to category_name. The click still hands over the original
                    // geoCategory. The quick-search filter does not apply to this grid.
                    items(geoSeriesCategories.value) { geoCategory ->
                        CategoryCard(
                            category = Category(geoCategory.category_id, geoCategory.display_name ?: geoCategory.category_name),
                            contentType = getTabName(4),
                            onClick = { onGeoSeriesCategoryClick?.invoke(geoCategory) }
                        )
                    }
                }
            }
            // The network stats, about and version screens all go back by setting the tab to 0,
            // which the first branch shows as the welcome screen.
            selectedTab.intValue == 5 -> {
                NetworkStatsScreen(
                    onBackClick = { selectedTab.intValue = 0 },
                    onAnalyticsClick = { onAnalyticsClick?.invoke() }
                )
            }
            // The about screen gets the shared apiService directly.
            selectedTab.intValue == 6 -> {
                AboutScreen(
                    apiService = apiService,
                    onNavigateBack = { selectedTab.intValue = 0 }
                )
            }
            // The version check screen only gets a back action, which returns to tab 0.
            selectedTab.intValue == 7 -> {
                VersionCheckScreen(
                    onNavigateBack = { selectedTab.intValue = 0 }
                )
            }
            // CONTENT TABS - These need categories and filtering
            isLoading.value -> {
                // Any tab not matched above reaches this spinner while isLoading is true, for
                // example tab 2 after "browse categories" or tab 4 before its geo categories
                // arrive.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // Shown for any unmatched tab once errorMessage is set, and it hides the category grid
            // until the message is cleared.
            errorMessage.value != null -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = errorMessage.value!!,
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // All content tabs share one categories list. Tab 3 without shorts and tab 4 without
            // geo categories render whatever that list currently holds.
            categories.value.isNotEmpty() -> {
                // Categories exist but none pass the caller's filter, so the current query is
                // quoted back instead of showing an empty grid.
                if (filteredCategories.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No categories found for \"${searchQuery.value}\"",
                            modifier = Modifier.padding(16.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Use adaptive columns based on screen width
                    val gridColumns = when {
                        // Fixed column counts come from the screen width in dp and are re-read
                        // when the configuration changes. For example, 720dp gives 5 columns and
                        // 1280dp gives 8.
                        LocalConfiguration.current.screenWidthDp < 600 -> 3  // Mobile: 3 columns
                        LocalConfiguration.current.screenWidthDp < 900 -> 5  // Small tablet: 5 columns
                        LocalConfiguration.current.screenWidthDp < 1200 -> 6 // Large tablet: 6 columns
                        else -> 8                                            // TV: 8 columns
                    }

                    // A fixed column count is used here, unlike the adaptive geo-series grid
                    // above, so card width scales with the screen.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(gridColumns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The card's content-type label comes from getTabName for the current tab.
                        items(filteredCategories) { category ->
                            CategoryCard(
                                category = category,
                                contentType = getTabName(selectedTab.intValue),
                                onClick = {
                                    category.category_id?.let {
                                        // Taps on categories with a null category_id are ignored.
                                        // The handler reads a content type, not a tab: 0 live
                                        // (tab 2), 1 movies (tab 3), 2 series (tab 4).
                                        onCategoryClick(category, when (selectedTab.intValue) { 3 -> 1; 4 -> 2; else -> 0 })
                                    }
                                }
                            )
                        }
                    }
                }
            }
            else -> {
                // CONTENT TABS - Show placeholder directing users to search
                if (selectedTab.intValue != 0) {
                    // Reached when nothing is loaded, loading or failed. Examples are tab 4 with
                    // no geo categories, tab 3 without shorts before any categories load, and any
                    // tab number outside 0 to 7.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "👆 Use Quick Search Above",
                                modifier = Modifier.padding(bottom = 16.dp),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleLarge
                            )
                            // The tab's display name is lowercased so it reads naturally inside
                            // the sentence.
                            Text(
                                text = "Browse ${getTabName(selectedTab.intValue).lowercase()} by using the search feature at the top of the screen.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }
                }
            }
        }
    }
}
