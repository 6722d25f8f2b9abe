/*
 * Drives a two-pane live TV browser from local state. A launch-time effect loads the categories
 * and selects the first. Each change of selectedCategoryId clears the grid and requests page 1
 * through loadChannels. A derived flag, true when the grid's last item is visible, requests
 * currentPage + 1 while hasMore is set and nothing is loading. Every API callback is posted to the
 * main looper before it writes state, and the when block picks error, spinner, empty text or grid
 * from that state.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.components.PremiumPosterCard
import com.example.kayaliott.ui.components.SimpleCategoryPanel
import com.example.kayaliott.ui.theme.BrowserTheme
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/** Channels asked for per page of the grid. */
private const val CHANNELS_PAGE_SIZE = 30

/**
 * Home tab 2: the live categories on the left and the channels of the selected one in a grid
 * that loads its next page as its end comes into view. A channel opens through onChannelClick;
 * "All Categories" hands over to onBrowseCategories.
 */
@Composable
fun LiveChannelBrowserScreen(
    onChannelClick: (channelId: Int, channelName: String) -> Unit,
    onBrowseCategories: () -> Unit
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    // Remembered, so one ApiService serves every request of this screen.
    val apiService = remember { ApiService(context) }

    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var channels by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    // Stays 0 until page 1 succeeds; the next-page request is for currentPage + 1.
    var currentPage by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    var isLoadingChannels by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The first category is selected once the list arrives
    LaunchedEffect(Unit) {
        apiService.getLiveCategories(false) { result ->
            Handler(Looper.getMainLooper()).post {
                result.onSuccess { response ->
                    if (response.success) {
                        categories = response.categories
                        // An existing selection is kept. Setting it from null starts the effect
                        // below that loads page 1.
                        if (selectedCategoryId == null) {
                            selectedCategoryId = response.categories.firstOrNull()?.category_id
                        }
                    } else {
                        errorMessage = "Failed to load categories"
                    }
                }.onFailure { exception ->
                    errorMessage = exception.message
                }
            }
        }
    }

    // Page 1 replaces the grid; later pages are appended. An answer for a category that is no
    // longer selected is dropped.
    fun loadChannels(page: Int) {
        // With no category selected, nothing is sent and isLoadingChannels is left unchanged.
        val categoryId = selectedCategoryId ?: return
        isLoadingChannels = true
        Log.d("LiveChannelBrowser", "Loading channels of category $categoryId, page $page")
        apiService.getLiveChannels(page = page, limit = CHANNELS_PAGE_SIZE, categoryId = categoryId) { result ->
            Handler(Looper.getMainLooper()).post {
                // The check runs before isLoadingChannels is cleared. After a switch from A to B,
                // A's late answer is dropped, and the flag stays set by B's request until B's own
                // answer clears it.
                if (categoryId != selectedCategoryId) return@post
                isLoadingChannels = false
                result.onSuccess { response ->
                    if (response.success) {
                        // Example with 30 per page: page 1 gives 30 channels, and page 2 appends
                        // 30 more for 60.
                        channels = if (page == 1) response.data else channels + response.data
                        // currentPage advances only on success, so a failed page leaves it where
                        // it was.
                        currentPage = page
                        hasMore = response.pagination.has_next
                        errorMessage = null
                    } else {
                        // A server-side error prefers the error field, then message, then the
                        // fixed text.
                        errorMessage = response.error ?: response.message ?: "Failed to load channels"
                    }
                }.onFailure { exception ->
                    errorMessage = exception.message
                }
            }
        }
    }

    // Also runs on first composition with a null id, where loadChannels returns at once. Clearing
    // channels first lets the when below show the spinner rather than the old category's grid.
    LaunchedEffect(selectedCategoryId) {
        channels = emptyList()
        hasMore = false
        loadChannels(1)
    }

    // Kept outside the when, so the same state is used each time the grid comes back after the
    // spinner or error branch.
    val gridState = rememberLazyGridState()
    // True once the last loaded channel is on screen
    val reachedEnd by remember {
        derivedStateOf {
            // With no visible items this gives -1, and an empty grid has totalItemsCount 0, so -1
            // >= -1 makes reachedEnd true. With 30 items it turns true once index 29 is visible.
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisible >= gridState.layoutInfo.totalItemsCount - 1
        }
    }
    // Keyed on all three values. When a page finishes and isLoadingChannels drops to false while
    // the end is still on screen, the next page is requested straight away.
    LaunchedEffect(reachedEnd, hasMore, isLoadingChannels) {
        if (reachedEnd && hasMore && !isLoadingChannels) {
            loadChannels(currentPage + 1)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(HomeDimensions.screenPadding(viewMode))
    ) {
        SimpleCategoryPanel(
            categories = categories,
            selectedCategoryId = selectedCategoryId ?: "",
            onCategorySelect = { category -> selectedCategoryId = category.category_id },
            title = "Live Categories",
            modifier = Modifier.width(200.dp)
        )

        // weight(1f) gives the channel column all the width left after the 200 dp category panel.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Until the categories arrive, or while no id matches, the heading reads Live TV.
                Text(
                    text = categories.firstOrNull { it.category_id == selectedCategoryId }?.category_name ?: "Live TV",
                    color = HomeColors.textPrimary,
                    fontSize = HomeDimensions.titleMedium(viewMode),
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = onBrowseCategories) {
                    Text("All Categories")
                }
            }

            when {
                // An error replaces the grid only when no channels are loaded; a failed later page
                // keeps the loaded channels on screen.
                errorMessage != null && channels.isEmpty() -> {
                    Text(
                        text = errorMessage ?: "",
                        color = BrowserTheme.Colors.liveRed,
                        modifier = Modifier.padding(16.dp)
                    )
                }
                // The spinner covers both the wait for a page and the time before any category is
                // selected.
                channels.isEmpty() && (isLoadingChannels || selectedCategoryId == null) -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BrowserTheme.Colors.accent)
                    }
                }
                channels.isEmpty() -> {
                    Text(
                        text = "No channels in this category",
                        color = HomeColors.textSecondary,
                        modifier = Modifier.padding(16.dp)
                    )
                }
                else -> {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(180.dp),
                        state = gridState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(HomeDimensions.cardGap(viewMode)),
                        horizontalArrangement = Arrangement.spacedBy(HomeDimensions.cardGap(viewMode))
                    ) {
                        // stream_id is the item key, so ids must be unique across all appended
                        // pages; LazyVerticalGrid rejects duplicate keys.
                        items(channels, key = { it.stream_id }) { channel ->
                            PremiumPosterCard(
                                item = channel,
                                onClick = { onChannelClick(channel.stream_id, channel.name) },
                                contentType = 0
                            )
                        }
                    }
                }
            }
        }
    }
}
