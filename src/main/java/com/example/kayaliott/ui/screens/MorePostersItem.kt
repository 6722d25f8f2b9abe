/*
 * Renders a titled row of poster thumbnails inside a lazy list item and, on a tap, writes that
 * poster's resolved URL and label into state holders owned by the caller, which a zoom dialog can
 * read. Each path is resolved to a full image URL through the route manager before display.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.components.PremiumPosterThumbnail


/**
 * The three MutableState holders are shared with the caller; this class only writes them and never
 * resets them.
 */
class MorePostersItem(
    private val posterPaths: List<Pair<String, String>>,
    private val routeManager: RouteConnectionManager,
    private val zoomedPosterUrl: MutableState<String?>,
    private val zoomedPosterLabel: MutableState<String?>,
    private val showZoomDialog: MutableState<Boolean>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp)
        ) {
            Text(
                text = "More Posters",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The Row does not scroll, so every pair is laid out at once; an empty list leaves
                // only the title and spacers.
                posterPaths.forEach { (path, label) ->
                    val fullImageUrl = routeManager.getFullImageUrl(path)
                    // Tapping a thumbnail opens the zoom dialog for that poster
                    val onPosterClick = remember(fullImageUrl, label) {
                        {
                            // URL and label are set before the flag so the dialog never opens
                            // showing the previous poster's data.
                            zoomedPosterUrl.value = fullImageUrl
                            zoomedPosterLabel.value = label
                            showZoomDialog.value = true
                        }
                    }

                    // 100 by 150 dp gives each thumbnail a fixed 2:3 portrait shape.
                    PremiumPosterThumbnail(
                        imageUrl = fullImageUrl,
                        label = label,
                        onClick = onPosterClick,
                        modifier = Modifier
                            .width(100.dp)
                            .height(150.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
