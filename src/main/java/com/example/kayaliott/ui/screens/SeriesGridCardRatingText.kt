/*
 * Composable that draws a series' rating as a small bold black label, with a star prefix and the
 * value rounded to one decimal place.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.models.GeoSeries

internal class SeriesGridCardRatingText(
    private val series: GeoSeries,
) {
    @Composable
    operator fun invoke() {
        // Uses the default locale, so 8.46 becomes "8.5", or "8,5" on a device whose locale uses a
        // comma as the decimal separator.
        val rating: String =
            java.lang.String.format("%.1f", series.rating)
        // The explicit fontSize, color and weight override the matching values in labelSmall,
        // while its other attributes still apply.
        Text(
            text = "⭐ " + rating,
            modifier =
                Modifier.padding(
                    horizontal = 4.dp,
                    vertical = 2.dp,
                ),
            color = Color.Black,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
