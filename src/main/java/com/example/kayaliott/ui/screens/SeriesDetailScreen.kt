/*
 * Loads one series' episodes from ProviderManager and shows them season by season. An effect keyed
 * on the provider code and series id initializes the manager, fetches the episodes and stores
 * either the response or an error message. The selected season number is saveable state, and the
 * effect replaces it only when the response has no season with that number. The season buttons and
 * the episode list are both derived from the response and that number on every recomposition. The
 * body chooses error, spinner, empty message or list in that order.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.ui.theme.HomeColors

/**
 * A series' seasons, selectable, and the episodes of the selected season. The first season is
 * selected once the episodes arrive; an episode opens through onEpisodeClick.
 */
@Composable
fun SeriesDetailScreen(
    providerCode: String,
    categoryId: String,
    seriesId: Int,
    seriesName: String,
    onBack: () -> Unit,
    onEpisodeClick: (GeoEpisode) -> Unit
) {
    val context = LocalContext.current
    val providerManager = remember { ProviderManager.getInstance(context) }

    var episodesResponse by remember { mutableStateOf<GeoEpisodesResponse?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Kept while the player is open, so returning shows the same season
    var selectedSeason by rememberSaveable { mutableIntStateOf(0) }

    // categoryId is only logged. It is neither a key nor passed to the fetch, so a change to it
    // alone does not reload.
    LaunchedEffect(providerCode, seriesId) {
        Log.d("SeriesDetail", "Loading episodes of $providerCode/$categoryId/$seriesId")
        providerManager.initialize()
        providerManager.getEpisodesForSeries(providerCode, seriesId)
            .onSuccess { response ->
                episodesResponse = response
                // A restored season that exists is kept; otherwise the first listed season is
                // chosen, or 0 when there are none. For example, a saved 2 with seasons [1, 2, 3]
                // stays 2, and a saved 0 with seasons [1, 2] becomes 1.
                if (response.seasons.none { it.season_number == selectedSeason }) {
                    selectedSeason = response.seasons.firstOrNull()?.season_number ?: 0
                }
            }
            .onFailure { errorMessage = it.message ?: "Failed to load episodes" }
    }

    val seasons = episodesResponse?.seasons ?: emptyList()
    // No response or an unknown season number gives an empty list, which appears as no episodes
    // once loading is done.
    val episodes = seasons.find { it.season_number == selectedSeason }?.episodes ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
            .padding(16.dp)
    ) {
        // The subtitle appears only after loading and sums episodes across all seasons. For
        // example, seasons of 8 and 10 episodes read 2 seasons · 18 episodes.
        BackTitleBar(
            title = seriesName,
            onBack = onBack,
            subtitle = episodesResponse?.let { "${seasons.size} seasons · ${seasons.sumOf { it.episodes.size }} episodes" }
        )

        // Horizontal scrolling lets a long run of season buttons extend past the screen width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            seasons.forEach { season ->
                val isSelected = season.season_number == selectedSeason
                // A click only changes selectedSeries' season number: the list is recomputed from
                // data already loaded, with no new request.
                TextButton(
                    onClick = { selectedSeason = season.season_number },
                    modifier = Modifier.background(
                        if (isSelected) HomeColors.cardGlassHover else HomeColors.cardGlass,
                        RoundedCornerShape(8.dp)
                    )
                ) {
                    Text(
                        text = "Season ${season.season_number}",
                        color = if (isSelected) HomeColors.focusGold else HomeColors.textSecondary,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // The error is checked first, because a failed load leaves episodesResponse null and
            // would otherwise keep the spinner showing.
            when {
                errorMessage != null -> Text(
                    text = "Failed to load episodes: $errorMessage",
                    modifier = Modifier.align(Alignment.Center),
                    color = HomeColors.statusExpired
                )
                episodesResponse == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = HomeColors.focusGold
                )
                episodes.isEmpty() -> Text(
                    text = "No episodes available",
                    modifier = Modifier.align(Alignment.Center),
                    color = HomeColors.textSecondary
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // episode_id keys must be unique within the season being shown.
                    items(episodes, key = { it.episode_id }) { episode ->
                        EpisodeRow(episode, onClick = { onEpisodeClick(episode) })
                    }
                }
            }
        }
    }
}

/**
 * Episode number, title and length in minutes.
 */
@Composable
private fun EpisodeRow(episode: GeoEpisode, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(HomeColors.cardGlass, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 48 dp width keeps the titles aligned from row to row.
        Text(
            text = "E${episode.episode_number}",
            modifier = Modifier.width(48.dp),
            color = HomeColors.focusGold,
            fontWeight = FontWeight.Bold
        )
        // A missing title falls back to the episode number, and the weight gives the title all the
        // width the other texts leave.
        Text(
            text = episode.title ?: "Episode ${episode.episode_number}",
            modifier = Modifier.weight(1f),
            color = HomeColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // No length is shown when duration is null. Otherwise the value is divided by 60 for the
        // minutes label, for example 2700 shows 45 min.
        episode.duration?.let {
            Text(text = "${it / 60} min", color = HomeColors.textMuted)
        }
    }
}
