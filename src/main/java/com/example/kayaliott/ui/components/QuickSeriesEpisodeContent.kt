/*
 * Draws one episode row: a play marker or a fixed gap, then the episode number, an optional title
 * and an optional duration. EpisodeItem picks the episode by index and compares its id with
 * currentEpisodeId. It passes that flag to the row wrapper and to QuickSeriesEpisodeContent, which
 * is built and invoked inside the wrapper's content lambda.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.models.GeoEpisode

/**
 * Holds the flag and episode for one row; invoking it emits the row, so it may only be called
 * during composition.
 */
private class QuickSeriesEpisodeContent(
    private val isCurrentEpisode: Boolean,
    private val episode: GeoEpisode,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            // Other rows get a 20dp spacer instead of the marker, which keeps their text column
            // indented.
            if (isCurrentEpisode) {
                Text(
                    text = "▶",
                    color = Color(0xFF2ecc71),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 8.dp)
                )
            } else {
                Spacer(modifier = Modifier.width(20.dp))
            }

            // weight(1f) gives the text column all the width left after the marker, so long titles
            // wrap and are ellipsized inside it.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "E${episode.episode_number}",
                    color = if (isCurrentEpisode) Color.White else Color(0xFFD4AF37),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The title is skipped when it is null, empty or whitespace only, and it shows at
                // most two lines.
                if (!episode.title.isNullOrBlank()) {
                    Text(
                        text = episode.title,
                        color = if (isCurrentEpisode) Color.White else Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // A null, zero or negative duration shows nothing; integer division by 60
                // truncates, so 150 becomes "2min".
                if ((episode.duration ?: 0) > 0) {
                    Text("${(episode.duration ?: 0) / 60}min", color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

/**
 * Episode row [index] of QuickSeriesNavigatorPanel, marked when it is the one playing; a click
 * hands the episode to [onEpisodeSelected].
 */
@Composable
fun EpisodeItem(
    episodes: List<GeoEpisode>,
    currentEpisodeId: String,
    onEpisodeSelected: (GeoEpisode) -> Unit,
    index: Int
) {
    // index must lie within episodes, or the list access throws IndexOutOfBoundsException.
    val episode = episodes[index]
    // An exact string match of ids marks the current row; isSelected is always false here.
    val isCurrentEpisode = episode.episode_id == currentEpisodeId
    SeriesNavigatorRow(
        isSelected = false,
        isCurrent = isCurrentEpisode,
        onClick = EpisodeClickAction(onEpisodeSelected, episode)
    ) {
        // A new content object is built on each recomposition and invoked at once, so it emits the
        // row body within this lambda.
        QuickSeriesEpisodeContent(isCurrentEpisode, episode)()
    }
}
