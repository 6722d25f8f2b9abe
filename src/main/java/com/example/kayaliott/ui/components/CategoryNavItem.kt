/*
 * Draws one category entry as a Compose column, with the category name above its series count,
 * styled by whether this entry is the selected one. The category and selection flag are fixed at
 * construction, so showing a different selection state means creating a new instance.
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

import com.example.kayaliott.models.SeriesCategory

// Class representing a category navigation item
class CategoryNavItem(
    private val category: SeriesCategory,
    private val isSelectedCategory: Boolean
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When selected, the name is full white and bold; otherwise it is white at 70% opacity
            // with normal weight. Long names wrap to at most two lines and then end with an
            // ellipsis.
            Text(
                text = category.category_name,
                color = if (isSelectedCategory) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = if (isSelectedCategory) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            
            // A series_count of 12 gives "12 series", and 1 gives "1 series" because there is no
            // singular form. The label uses a fixed accent color when selected and 50% white
            // otherwise, so it stays dimmer than the name.
            Text(
                text = "${category.series_count} series",
                color = if (isSelectedCategory) Color(0xFFD4AF37) else Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
