/*
 * Shows a bold "Plot" heading with the movie's description beneath it, both padded 16 dp at the
 * sides, as content of a lazy list item.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.kayaliott.api.ApiService

@Composable
internal fun LazyItemScope.MoviePlotContent(
    movieInfo: MutableState<ApiService.ExternalMovieInfo?>,
) {
  Text(
    text = "Plot",
    modifier = Modifier.padding(horizontal = 16.dp),
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.titleMedium,
  )
  // 8 dp separates the heading from the text.
  Spacer(modifier = Modifier.height(8.dp))
  // Both movieInfo.value and its description are asserted non-null. The caller must show this only
  // once both exist, or it throws NullPointerException.
  Text(
    text = movieInfo.value!!.description!!,
    modifier = Modifier.padding(horizontal = 16.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
  )
  // Leaves 16 dp before the next content.
  Spacer(modifier = Modifier.height(16.dp))
}
