/*
 * Shows a paged movie grid that can be filtered by category, built from remembered Compose state
 * that API callbacks update. Choosing a chip changes selectedCategoryId, and its effect clears the
 * list, scrolls to the top and requests page 1. Scrolling the last card into view flips a derived
 * flag, and its effect requests the next page. Every API result is posted to the main thread, and
 * a result for a category that is no longer selected is discarded, so a late reply cannot mix into
 * another category's list. The layout then draws the navigation rail, the chips, the status text
 * and the grid from that state.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.MultiLangCategory
import com.example.kayaliott.models.MultiLangMovie
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.components.SideNavigationRail
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.util.SecurityUtils
import com.example.kayaliott.utils.ImageCacheManager

/**
 * Movies with several audio tracks: the categories as chips ("All" first) and a grid of the
 * chosen category's movies, loaded a page of 20 at a time as the grid nears its end. Each card
 * shows poster, year, rating and the number of audio tracks. [onMovieClick] receives id, name,
 * poster and the full playback URL (ApiService.buildMultiLangPlaybackUrl), null when the movie has
 * no stream.
 */
@Composable
fun MultiLangMoviesScreen(
    onMovieClick: (Int, String, String?, String?) -> Unit,
    onBackClick: () -> Unit,
    onTabSelected: (Int) -> Unit,
    onSearchClick: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one ApiService, one image loader and one route manager for as long as the
    // screen stays composed, so recomposition does not recreate them.
    val apiService = remember { ApiService(context) }
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    var categories by remember { mutableStateOf<List<MultiLangCategory>>(emptyList()) }
    var selectedCategoryId by remember { mutableStateOf<Int?>(null) }
    var movies by remember { mutableStateOf<List<MultiLangMovie>>(emptyList()) }
    // currentPage and totalPages both start at 1, so no further page can be requested until the
    // first response supplies the real page count.
    var currentPage by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(1) }
    // Starts true so the spinner shows before the first request, which the category effect sends
    // on first composition with a null category (all movies).
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val gridState = rememberLazyGridState()

    // selectedCategoryId is read inside the posted block when the reply arrives, not when the
    // request is sent, which is what lets a stale reply be recognised.
    fun loadPage(categoryId: Int?, page: Int) {
        isLoading = true
        // Whatever thread the callback runs on, the state writes below go through the main looper.
        apiService.getMultiLangMovies(page = page, limit = 20, categoryId = categoryId) { result ->
            Handler(Looper.getMainLooper()).post {
                // A page of a category no longer chosen is dropped.
                if (categoryId != selectedCategoryId) return@post
                // Cleared only for the current category; a dropped reply leaves the flag as the
                // newer request set it.
                isLoading = false
                // On failure the movies already shown are kept and only the error text changes, so
                // a failed later page leaves earlier pages visible.
                result.onSuccess { response ->
                    movies = if (page == 1) response.movies else movies + response.movies
                    currentPage = page
                    totalPages = response.pages
                    errorMessage = null
                }.onFailure { errorMessage = SecurityUtils.sanitizeErrorMessage(it.message) }
            }
        }
    }

    LaunchedEffect(Unit) {
        apiService.getMultiLangCategories(forceRefresh = false) { result ->
            Handler(Looper.getMainLooper()).post {
                // A failure only logs, so the chip row then holds just "All" and the grid still
                // loads all movies.
                result.onSuccess { categories = it.categories }
                    .onFailure { Log.e("MultiLangMoviesScreen", "Categories failed: ${it.message}") }
            }
        }
    }

    // Runs on first composition with null and again on each chip change; scrollToItem suspends,
    // which is why the reset lives in an effect.
    LaunchedEffect(selectedCategoryId) {
        movies = emptyList()
        gridState.scrollToItem(0)
        loadPage(selectedCategoryId, 1)
    }

    // The next page is asked for when the last card is in view.
    val nearEnd by remember {
        derivedStateOf {
            // Falls back to -1 when nothing is laid out, so an empty grid never counts as near the
            // end.
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Both movies and the grid layout are state, so the flag recomputes when either
            // changes; with 20 movies it turns true once index 19 is visible.
            movies.isNotEmpty() && last >= movies.size - 1
        }
    }
    // The effect reruns only when nearEnd changes value; appending a page grows movies past the
    // last visible index, which turns the flag false until the new last card shows. With
    // totalPages 3 and page 3 loaded, currentPage < totalPages fails and nothing more is
    // requested.
    LaunchedEffect(nearEnd) {
        if (nearEnd && !isLoading && currentPage < totalPages) loadPage(selectedCategoryId, currentPage + 1)
    }

    Row(modifier = Modifier.fillMaxSize().background(HomeColors.background)) {
        SideNavigationRail(
            selectedTab = 3,
            onTabSelected = onTabSelected,
            onSearchClick = onSearchClick,
            onLogout = onLogout
        )
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = HomeColors.textPrimary)
                }
                Text(
                    text = "Multi-Language Movies",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = HomeColors.textPrimary
                )
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    FilterChip(
                        selected = selectedCategoryId == null,
                        onClick = { selectedCategoryId = null },
                        label = { Text("All") }
                    )
                }
                // Keys must be unique within a lazy list, so every category_id in the list must
                // differ.
                items(categories, key = { it.category_id }) { category ->
                    FilterChip(
                        selected = selectedCategoryId == category.category_id,
                        onClick = { selectedCategoryId = category.category_id },
                        label = { Text("${category.category_name} (${category.movie_count})") }
                    )
                }
            }
            // Shown above the grid, together with any movies already loaded.
            errorMessage?.let { Text(text = it, color = HomeColors.statusExpired) }
            // The spinner appears only while nothing is listed yet; loading a later page shows no
            // indicator.
            if (isLoading && movies.isEmpty()) {
                CircularProgressIndicator(color = HomeColors.focusGold)
            } else if (!isLoading && movies.isEmpty() && errorMessage == null) {
                Text(text = "No movies in this category", color = HomeColors.textSecondary)
            }
            // Adaptive columns fit as many as leave at least 150dp each after spacing: 480dp wide
            // gives (480+12)/(150+12), so 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                state = gridState,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Movie ids are lazy keys and must be unique across all appended pages.
                items(movies, key = { it.id }) { movie ->
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(HomeColors.cardGlass)
                            .clickable {
                                // A movie without stream_url passes null as the playback URL;
                                // otherwise apiService turns the stream value into the full URL.
                                onMovieClick(movie.id, movie.name, movie.poster_url, movie.stream_url?.let { apiService.buildMultiLangPlaybackUrl(it) })
                            }
                    ) {
                        Box {
                            // The poster path is expanded through the route manager; a null poster
                            // gives a null model.
                            AsyncImage(
                                model = movie.poster_url?.let { routeManager.getFullImageUrl(it) },
                                contentDescription = movie.name,
                                imageLoader = imageLoader,
                                modifier = Modifier.fillMaxWidth().height(210.dp),
                                contentScale = ContentScale.Crop
                            )
                            // Drawn after the image inside the Box, so the badge sits over the
                            // poster's top-right corner.
                            Text(
                                text = "🔊 ${movie.audio_tracks} audio",
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(6.dp)
                                    .background(HomeColors.backgroundDark, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = HomeColors.focusGold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // Cut to one line with an ellipsis, so every title takes a single line on
                        // its card.
                        Text(
                            text = movie.name,
                            modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                            color = HomeColors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A missing year or rating is skipped: 2019 and 7.5 give "2019  ⭐ 7.5",
                        // and both null give an empty line.
                        Text(
                            text = listOfNotNull(movie.year?.toString(), movie.rating?.let { "⭐ $it" }).joinToString("  "),
                            modifier = Modifier.padding(8.dp),
                            color = HomeColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
