/*
 * Draws a fixed-size overlay with two scrolling lists and makes no decisions itself: every tap
 * goes back out through a callback, and the lists, selection, paging flags and lock state all come
 * in as parameters. Two effects scroll each list to its selected or playing row when data arrives.
 * A third asks for another page once the last rows of the second list are on screen, the parent
 * says more exist and none is loading. The second column shows a spinner, an empty message or the
 * list, depending on whether it has items and whether a load runs.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem

/**
 * Left overlay of the live and movie players with two columns: categories, and the channels or
 * movies of the selected category ([secondaryHeaderText] names them). The parent owns selection,
 * paging and the lock; "current" is what is playing. The second column asks for more items
 * through [onLoadMore] when it is scrolled near its end.
 */
@Composable
fun QuickNavigatorPanel(
    allCategories: List<Category>,
    moviesInCategory: List<StreamItem>,
    selectedCategoryId: String?,
    currentChannelId: Int,
    isLoadingMovies: Boolean,
    onCategorySelected: (String) -> Unit,
    onMovieSelected: (Int, String) -> Unit,
    onLoadMore: () -> Unit,
    hasMoreMovies: Boolean,
    isMenuLocked: Boolean,
    onMenuLockToggle: () -> Unit,
    secondaryHeaderText: String = "Channels",
    modifier: Modifier = Modifier
) {
    // Separate states let each column keep its own scroll position.
    val categoryListState = rememberLazyListState()
    val itemListState = rememberLazyListState()

    // Scroll to the selected category and to the playing item once their lists are there
    LaunchedEffect(selectedCategoryId, allCategories) {
        // indexOfFirst gives -1 when no category matches, including when selectedCategoryId is
        // null, and then no scroll happens.
        val idx = allCategories.indexOfFirst { it.category_id == selectedCategoryId }
        if (idx >= 0) categoryListState.scrollToItem(idx)
    }
    // Keyed on isEmpty() rather than on the list, this runs again only when the list goes from
    // empty to filled or back, such as when a category's first page arrives. Appending a second
    // page of 50 to 50 items does not re-scroll.
    LaunchedEffect(moviesInCategory.isEmpty()) {
        // Finds the playing item by stream_id; the result is -1 when it is absent, so the list
        // stays where it is.
        val idx = moviesInCategory.indexOfFirst { it.stream_id == currentChannelId }
        if (idx >= 0) itemListState.scrollToItem(idx)
    }

    // True while one of the last five rows is on screen
    val nearEnd by remember {
        // derivedStateOf reads layoutInfo on every scroll but only changes nearEnd when the result
        // flips, so scrolling does not recompose this panel frame by frame.
        derivedStateOf {
            val lastVisible = itemListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with 50 rows, totalItemsCount is 50 and this turns true once row index 45
            // is visible. With no rows, the test is -1 >= -5, which is true, hence the isNotEmpty
            // test below. A loading footer row counts in totalItemsCount.
            lastVisible >= itemListState.layoutInfo.totalItemsCount - 5
        }
    }
    // Keying on the list size lets the effect run again after a page is appended while the list is
    // still near its end, so paging continues. isLoadingMovies, in both the keys and the test,
    // holds back a second request while one runs.
    LaunchedEffect(nearEnd, hasMoreMovies, isLoadingMovies, moviesInCategory.size) {
        if (nearEnd && hasMoreMovies && !isLoadingMovies && moviesInCategory.isNotEmpty()) {
            onLoadMore()
        }
    }

    // The panel is 420 dp wide and takes 70% of the height its parent offers; only the right-hand
    // corners are rounded.
    Surface(
        modifier = modifier
            .width(420.dp)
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
        // 160 + 260 dp make up the 420 dp of the panel
        Row(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .width(160.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.3f))
            ) {
                // The lock keeps the panel open while the player's controls hide
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onMenuLockToggle() }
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
                    // The glyph follows isMenuLocked; tapping anywhere on this header row calls
                    // onMenuLockToggle.
                    Text(
                        text = if (isMenuLocked) "\uD83D\uDD12" else "\uD83D\uDD13",
                        fontSize = 16.sp
                    )
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                // weight(1f) gives the list the height left under the header and divider, so it
                // scrolls instead of pushing the column past the panel.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = categoryListState
                ) {
                    // The highlight follows selectedCategoryId, and a tap reports the category_id;
                    // the parent decides what selection means.
                    items(allCategories) { category ->
                        NavigatorRow(
                            text = category.category_name,
                            isHighlighted = category.category_id == selectedCategoryId,
                            onClick = { onCategorySelected(category.category_id) }
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.2f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The same header text is used, lowercased, in the empty message below.
                    Text(
                        text = secondaryHeaderText,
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
                Box(modifier = Modifier.weight(1f)) {
                    // A spinner in place of an empty list; below the rows while a further page loads
                    if (moviesInCategory.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // An empty list shows the spinner while loading; when not loading it
                            // shows a message, for example "No channels" with the default header.
                            if (isLoadingMovies) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = Color(0xFFD4AF37)
                                )
                            } else {
                                Text(
                                    text = "No ${secondaryHeaderText.lowercase()}",
                                    color = Color.White.copy(alpha = 0.5f),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    } else {
                        // itemListState is attached to a list only while there are items; until
                        // then its layout shows no rows, which is the empty case the load check
                        // guards against.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = itemListState
                        ) {
                            // A tap reports both stream_id and name; the highlight moves only when
                            // the parent changes currentChannelId.
                            items(moviesInCategory) { item ->
                                NavigatorRow(
                                    text = item.name,
                                    isHighlighted = item.stream_id == currentChannelId,
                                    onClick = { onMovieSelected(item.stream_id, item.name) }
                                )
                            }
                            // The footer spinner appears only for later pages, since an empty list
                            // takes the branch above.
                            if (isLoadingMovies) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(8.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(24.dp),
                                            color = Color(0xFFD4AF37)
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
}

/** One row of either column; the highlighted one is the selected category or the playing item. */
@Composable
private fun NavigatorRow(text: String, isHighlighted: Boolean, onClick: () -> Unit) {
    // clickable and background come before padding, so the whole full-width row takes taps and
    // shows the highlight, while only the text is inset. The text takes at most two lines, then
    // ellipsis.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (isHighlighted) Color(0xFFD4AF37).copy(alpha = 0.2f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (isHighlighted) Color.White else Color.White.copy(alpha = 0.7f),
        fontSize = 13.sp,
        fontWeight = if (isHighlighted) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}
