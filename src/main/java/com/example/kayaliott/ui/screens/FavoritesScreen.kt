/*
 * Shows the favourite live channels and movies as horizontal card rows. Both lists come from the
 * FavoritesManager singleton, and movies are first wrapped as StreamItem so that both kinds use
 * the same PremiumPosterCard. Taps are passed straight to the caller's callbacks with the ids and
 * names of the item. FavoritesSection supplies the title and the LazyRow, and each list fills it
 * through its own items block.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.components.PremiumPosterCard
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * Home tab 1: the favourite live channels and movies of FavoritesManager, read each time the tab
 * is shown. FavoritesManager keeps no series, so onSeriesClick has nothing to open yet.
 */
@Composable
fun FavoritesScreen(
    onItemClick: (channelId: Int, channelName: String) -> Unit,
    onMovieClick: (movieId: Int, movieTitle: String, posterUrl: String?) -> Unit,
    onSeriesClick: (seriesId: Int, seriesTitle: String, providerCode: String?, categoryId: String?) -> Unit
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    // getInstance is remembered, so the manager is fetched once per composition entry rather than
    // on every recomposition.
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    // These lists are read once when the tab enters composition. A favourite added or removed
    // while the tab is showing appears only after the tab is composed again.
    val liveChannels = remember { favoritesManager.getFavoriteLiveChannels() }
    val movies = remember { favoritesManager.getFavoriteMovies() }

    HomeTabPage(title = "Favorites") {

        // The message shows only when both lists are empty; otherwise just the non-empty sections
        // are drawn.
        if (liveChannels.isEmpty() && movies.isEmpty()) {
            Text(
                text = "No favorites yet. Add channels and movies with the ♥ on their cards.",
                color = HomeColors.textSecondary,
                fontSize = HomeDimensions.bodyLarge(viewMode)
            )
        }

        if (liveChannels.isNotEmpty()) {
            FavoritesSection(title = "Live Channels") {
                // Keyed by stream_id; a duplicate id in the list would make LazyRow throw.
                items(liveChannels, key = { it.stream_id }) { channel ->
                    PremiumPosterCard(
                        item = channel,
                        onClick = { onItemClick(channel.stream_id, channel.name) },
                        contentType = 0,
                        modifier = Modifier.width(200.dp)
                    )
                }
            }
        }

        if (movies.isNotEmpty()) {
            FavoritesSection(title = "Movies") {
                // Movie favourites are wrapped as StreamItem with stream_type "movie" so the
                // shared card can draw them. The click still passes the movie's own id, name and
                // posterUrl.
                items(movies, key = { it.id }) { movie ->
                    PremiumPosterCard(
                        item = StreamItem(
                            stream_id = movie.id,
                            name = movie.name,
                            stream_type = "movie",
                            stream_icon = movie.posterUrl
                        ),
                        onClick = { onMovieClick(movie.id, movie.name, movie.posterUrl) },
                        contentType = 1,
                        modifier = Modifier.width(140.dp)
                    )
                }
            }
        }
    }
}

/** A titled row of favourite cards. */
@Composable
private fun FavoritesSection(
    title: String,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit
) {
    // Spacing and the title size follow the current view mode, so the rows scale with the rest of
    // the home tabs.
    val viewMode = LocalViewMode.current
    Column(verticalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode))) {
        Text(
            text = title,
            color = HomeColors.textSecondary,
            fontSize = HomeDimensions.titleMedium(viewMode),
            fontWeight = FontWeight.SemiBold
        )
        // The caller's lambda is passed straight to LazyRow, so its items calls add cards to this
        // single row.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(HomeDimensions.cardGap(viewMode)),
            content = content
        )
    }
}
