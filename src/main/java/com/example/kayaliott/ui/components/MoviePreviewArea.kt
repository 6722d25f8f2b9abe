/*
 * Renders a compact preview row for the currently selected stream item. The public composable
 * resolves the poster URL and a shared image loader, then passes them with the item to a private
 * composable. That composable lays out the poster card, the title with an optional rating, and a
 * play button. A tap on the button sends the same item back through the callback the caller
 * supplied.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.ImageLoader
import coil.compose.AsyncImage

import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.theme.BrowserTheme
import com.example.kayaliott.utils.ImageCacheManager

/**
 * Preview strip above the grid on narrow screens: the selected item's poster, title and rating,
 * with a play button that hands it to [onPlayClick]. Nothing is drawn while no item is selected.
 */
@Composable
fun CompactPreviewArea(
    selectedItem: StreamItem?,
    onPlayClick: (StreamItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before the Box means no layout is emitted, so the strip takes no height while
    // nothing is selected.
    val item = selectedItem ?: return
    val context = LocalContext.current
    // remember keeps the loader across recompositions. With no key it is not re-fetched if the
    // context changes.
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    // poster_url is preferred and stream_icon is only used when it is null. Either value is passed
    // through getFullImageUrl; when both are null, the model is "" instead.
    val posterUrl = (item.poster_url ?: item.stream_icon)
        ?.let { RouteConnectionManager.getInstance(context).getFullImageUrl(it) } ?: ""
    // The theme dimension fixes the strip's height, which bounds the poster card and the title
    // column inside it.
    Box(
        modifier = modifier
            .height(BrowserTheme.Dimens.previewAreaHeight)
            .background(BrowserTheme.Colors.surface)
    ) {
        CompactPreviewAreaContent(item, posterUrl, imageLoader, onPlayClick)
    }
}

@Composable
private fun CompactPreviewAreaContent(
    item: StreamItem,
    posterUrl: String,
    imageLoader: ImageLoader,
    onPlay: (StreamItem) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(BrowserTheme.Dimens.spacing12),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The poster card has a fixed 50dp width and takes the row's full height inside the
        // padding.
        Card(
            modifier = Modifier
                .width(50.dp)
                .fillMaxHeight(),
            shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius),
        ) {
            // Crop scales the image to cover the whole card and trims what overflows, so posters
            // of any aspect ratio keep the card's shape.
            AsyncImage(
                model = posterUrl,
                contentDescription = item.name,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        Spacer(modifier = Modifier.width(BrowserTheme.Dimens.spacing12))

        // weight(1f) gives the column all width left after the poster and spacer, which pushes the
        // play button to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Long titles are cut to two lines with an ellipsis, so the fixed-height strip does
            // not overflow.
            Text(
                text = item.name,
                color = BrowserTheme.Colors.onSurface,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // A rating of "0" means the item has no rating
            item.rating?.let {
                // The check compares strings, so only the exact text "0" is hidden, while "0.0"
                // would still be shown.
                if (it != "0") {
                    Text(
                        text = "⭐ $it",
                        color = BrowserTheme.Colors.ratingGold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // The click lambda captures this item, so playback receives whatever was selected when the
        // row was composed.
        IconButton(onClick = { onPlay(item) }) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
            )
        }
    }
}
