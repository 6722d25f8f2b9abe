/*
 * Draws one series entry as a Compose column, with the series name above its season count, styled
 * by whether this entry is the selected one. The series and selection flag are fixed at
 * construction, so a changed selection needs a new instance.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.models.GeoSeries

// Class for series navigation item
class SeriesNavItem(
    private val series: GeoSeries,
    private val isSelectedSeries: Boolean
) {
    /**
     * As an operator, invoke lets the object be called like a composable function; it must be
     * called from composition.
     */
    @Composable
    operator fun invoke() {
        // The entry fills the available width, with 10dp of vertical padding against 8dp on the
        // category entry.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A selected name is white and bold; an unselected one is 70% opacity with normal
            // weight. Either way it is capped at two lines and cut off with an ellipsis.
            Text(
                text = series.name,
                color = if (isSelectedSeries) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = if (isSelectedSeries) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            
            // A seasons_count of 3 renders "3 seasons", and 1 still renders "1 seasons". The
            // selected state uses a fixed accent color, while the unselected state uses 50% white.
            Text(
                text = "${series.seasons_count} seasons",
                color = if (isSelectedSeries) Color(0xFFD4AF37) else Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
