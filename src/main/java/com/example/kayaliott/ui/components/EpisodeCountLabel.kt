/*
 * Shows how many episodes are in the list it was constructed with, as a small bold label.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.GeoEpisode

class EpisodeCountLabel(
    private val episodesForSelectedSeason: List<GeoEpisode>
) {
    @Composable
    operator fun invoke() {
        // Only the list's size is shown, so an empty list displays "0"; the text color is the same
        // value SeasonTitleContent uses for a selected season's episode count.
        Text(
            text = episodesForSelectedSeason.size.toString(),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFFD4AF37),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
