/*
 * Draws a two-line season header, with the season label above its episode count, and styles both
 * lines by whether that season is selected.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SeasonTitleContent(
    private val seasonNumber: Int,
    private val isSelectedSeason: Boolean,
    private val episodeCount: Int
) {
    @Composable
    operator fun invoke() {
        // Filling the width and centering horizontally keeps both lines centered across whatever
        // width the parent gives.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // For example, season 3 shows "S3"; a selected season is full white and bold, and any
            // other is white at 70% alpha with medium weight.
            Text(
                text = "S$seasonNumber",
                color = if (isSelectedSeason) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 15.sp,
                fontWeight = if (isSelectedSeason) FontWeight.Bold else FontWeight.Medium
            )

            // The count is printed as given with no singular form, so 1 reads "1 eps"; a selected
            // season uses the accent color, and others fade to 50% alpha.
            Text(
                text = "$episodeCount eps",
                modifier = Modifier.padding(top = 2.dp),
                color = if (isSelectedSeason) Color(0xFFD4AF37) else Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp
            )
        }
    }
}
