/*
 * Renders a movie's action row: a wide play button that forwards to onPlay, a narrower favorite
 * toggle, then vertical spacing below. The toggle flips the caller-owned isFavorited state and
 * mirrors that change into favoritesManager, so the button label, the icon and the stored list
 * change together.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.ui.components.PremiumButton

@Composable
internal fun LazyItemScope.MovieActionsRow(
    onPlay: () -> Unit,
    favoritesManager: FavoritesManager,
    streamId: Int,
    sourceLabel: String,
    posterPath: String?,
    isFavorited: MutableState<Boolean>,
    movieInfo: MutableState<ApiService.ExternalMovieInfo?>,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weights 1 and 0.7 split the width left after the 12 dp gap about 59% to 41%, since 1 / 1.7 ≈
    // 0.59.
    PremiumButton(
      "Play Now",
      Icons.Default.PlayArrow,
      onPlay,
      Modifier.weight(1f),
    )
    // Label and icon read isFavorited.value, so this button redraws whenever the state flips. The
    // click handler is remembered per manager, id, label and poster, and reads isFavorited and
    // movieInfo only when clicked.
    PremiumButton(
      if (isFavorited.value) "Remove" else "Add to List",
      if (isFavorited.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
      remember(favoritesManager, streamId, sourceLabel, posterPath) {
        {
          // Toggle the state first, then sync the favorites list with the new value
          isFavorited.value = !isFavorited.value
          if (isFavorited.value) {
            // The stored title is the fetched movie title, or sourceLabel while movieInfo or its
            // title is null.
            favoritesManager.addMovie(streamId, movieInfo.value?.title ?: sourceLabel, posterPath)
          } else {
            // Removal needs only the stream id.
            favoritesManager.removeMovie(streamId)
          }
        }
      },
      Modifier.weight(0.7f),
      false,
    )
  }
  // The spacer sits outside the Row, so it adds 24 dp below the whole row.
  Spacer(modifier = Modifier.height(24.dp))
}
