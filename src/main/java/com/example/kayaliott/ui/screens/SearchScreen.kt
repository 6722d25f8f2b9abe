/*
 * Runs a debounced global search and renders its state. Each change of query restarts an effect
 * that clears the old results and decides from the trimmed length whether to search. The effect
 * then waits 400 ms, which is cancelled if typing continues, and calls ApiService.search with a
 * callback. The callback posts to the main thread and writes results or a sanitized error only if
 * the query still matches the text that was sent. The body picks a spinner, an error, a hint, an
 * empty message or the grouped list from those state values. Each non-empty group becomes a
 * SearchResultGroup row of clickable cards.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.example.kayaliott.models.SearchResults
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.util.SecurityUtils
import com.example.kayaliott.utils.ImageCacheManager
import kotlinx.coroutines.delay

/**
 * Global search: once typing pauses, a query of two characters or more is sent to
 * ApiService.search and the results are shown in three groups (Live TV, Movies, Series). A shorter
 * query searches nothing. [onItemClick] opens a result.
 */
@Composable
fun SearchScreen(onBack: () -> Unit, onItemClick: (StreamItem) -> Unit) {
    val context = LocalContext.current
    // Remembered, so one ApiService serves every query made on this screen.
    val apiService = remember { ApiService(context) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<SearchResults?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on query: each keystroke cancels the previous run during its delay, so only text that
    // rests for 400 ms is sent. A request already handed to search can still answer later, which
    // is why its callback checks the query again.
    LaunchedEffect(query) {
        // Cleared before the length check, so shortening the query below two characters shows the
        // hint instead of stale results.
        results = null
        errorMessage = null
        val text = query.trim()
        // isSearching drives the spinner. It is true from the moment a valid query is typed,
        // through the debounce, until the matching answer arrives. For example, "a" gives false
        // and sends no request, while " ab " trims to "ab" and is searched.
        isSearching = text.length >= 2
        if (!isSearching) return@LaunchedEffect
        delay(400)
        Log.d("SearchScreen", "Searching \"$text\"")
        apiService.search(text) { result ->
            // The callback runs on OkHttp's thread; an answer to an older query is dropped.
            Handler(Looper.getMainLooper()).post {
                // query is read when the post runs, so this compares the text that was sent with
                // the latest text. On a mismatch isSearching is left alone, because the newer
                // query's own run has already set it.
                if (text != query.trim()) return@post
                isSearching = false
                // On success the nested results replace null. On failure the text shown is the
                // sanitized form of the exception's message.
                result.onSuccess { results = it.results }
                    .onFailure { errorMessage = SecurityUtils.sanitizeErrorMessage(it.message) }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = HomeColors.textPrimary)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search") },
                placeholder = { Text("Channels, movies, series") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Copied to a local so the smart cast to non-null holds across the when branches, which a
        // delegated state property does not allow.
        val found = results
        // Branches are tested in order. found == null is reached for a query under two characters,
        // because the effect cleared results and set isSearching to false.
        when {
            isSearching -> CircularProgressIndicator(color = HomeColors.focusGold)
            errorMessage != null -> Text(text = errorMessage!!, color = HomeColors.statusExpired)
            found == null -> Text(text = "Type at least 2 characters", color = HomeColors.textMuted)
            found.live.isEmpty() && found.movies.isEmpty() && found.series.isEmpty() ->
                Text(text = "No results for \"${query.trim()}\"", color = HomeColors.textSecondary)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Empty groups are dropped, and each group's title is its lazy item key, so the
                // keys stay distinct.
                listOf("Live TV" to found.live, "Movies" to found.movies, "Series" to found.series)
                    .filter { it.second.isNotEmpty() }
                    .forEach { (title, items) ->
                        item(key = title) { SearchResultGroup(title, items, onItemClick) }
                    }
            }
        }
    }
}

/** One group of results: its title with the count, then a row of cards. */
@Composable
private fun SearchResultGroup(title: String, items: List<StreamItem>, onItemClick: (StreamItem) -> Unit) {
    val context = LocalContext.current
    // The shared cached image loader, remembered for the life of this group.
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "$title (${items.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = HomeColors.focusGold
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // LazyRow needs these keys to be unique, so a stream_id may appear only once within a
            // group.
            items(items, key = { it.stream_id }) { item ->
                Column(
                    modifier = Modifier
                        .width(120.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onItemClick(item) }
                        .background(HomeColors.cardGlass)
                ) {
                    // stream_icon wins whenever it is non-null, even when it is empty, and an
                    // empty or null choice leaves the card with only its name.
                    val image = item.stream_icon ?: item.poster_url
                    if (!image.isNullOrEmpty()) {
                        // The image path is resolved through the route manager. Live items get a
                        // short 68 dp strip and every other type gets a 180 dp poster, both at the
                        // card's 120 dp width.
                        AsyncImage(
                            model = routeManager.getFullImageUrl(image),
                            contentDescription = item.name,
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxWidth().height(if (item.stream_type == "live") 68.dp else 180.dp),
                            contentScale = ContentScale.Crop
                        )
                    }
                    Text(
                        text = item.name,
                        modifier = Modifier.padding(8.dp),
                        color = HomeColors.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
