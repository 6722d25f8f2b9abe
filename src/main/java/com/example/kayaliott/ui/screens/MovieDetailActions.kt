/*
 * Draws the action row of a movie detail screen inside a lazy list item, with Play, a favorite
 * toggle and Report. The caller owns both MutableState flags, so writes made here recompose any
 * other reader of them. The favorite button flips isFavorited and mirrors the new value into
 * FavoritesManager. The Report button only raises showReportDialog.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.MovieMetadata
import com.example.kayaliott.ui.components.PremiumButton

class MovieDetailActions(
    private val onPlay: () -> Unit,
    private val favoritesManager: FavoritesManager,
    private val streamId: Int,
    private val movie: MovieMetadata,
    private val originalPosterPath: String,
    private val isFavorited: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>
) {
    /**
     * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Actions() {
        // Action Buttons
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1 : 0.7 : 0.7 give Play 1/2.4, about 42% of the row width, and each other
            // button about 29%.
            PremiumButton(text = "Play", icon = Icons.Default.PlayArrow, onClick = onPlay, modifier = Modifier.weight(1f))

            // Reading isFavorited.value here makes the label and icon recompose whenever the flag
            // changes.
            val favoriteText = if (isFavorited.value) "Remove" else "Favorite"
            val favoriteIcon = if (isFavorited.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder
            PremiumButton(
                text = favoriteText,
                icon = favoriteIcon,
                onClick = remember(favoritesManager, streamId, movie, originalPosterPath) {
                    {
                        // The flag is flipped first and then read back, so false becomes true and
                        // calls addMovie, while true becomes false and calls removeMovie.
                        isFavorited.value = !isFavorited.value
                        if (isFavorited.value) {
                            favoritesManager.addMovie(streamId, movie.name, originalPosterPath)
                        } else {
                            favoritesManager.removeMovie(streamId)
                        }
                    }
                },
                modifier = Modifier.weight(0.7f),
                false
            )

            // This lambda only sets the flag to true and never resets it.
            PremiumButton(
                text = "Report",
                icon = Icons.Default.Warning,
                onClick = remember { { showReportDialog.value = true } },
                modifier = Modifier.weight(0.7f),
                false
            )
        }

        // Adds 16dp below the row.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
