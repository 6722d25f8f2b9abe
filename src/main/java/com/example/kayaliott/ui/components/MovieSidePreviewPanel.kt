/*
 * Builds the preview column for one StreamItem from top to bottom: poster card, name, an optional
 * rating line and a Play button. The poster address is taken from the item, turned into a full URL
 * by RouteConnectionManager and loaded through the loader from ImageCacheManager. The only value
 * this function remembers is that loader; the URL is worked out again on each recomposition, so a
 * new item shows its own poster. Clicking Play passes the item straight back to the caller.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.theme.BrowserTheme
import com.example.kayaliott.utils.ImageCacheManager

/**
 * Right-hand panel of the wide browser: the selected item's poster, title and rating, and a Play
 * button that hands the item to [onPlay]. A rating of "0" means none and is not shown.
 */
@Composable
fun MovieSidePreviewPanel(
    item: StreamItem,
    onPlay: (StreamItem) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps one loader for this panel's place in the composition, so recompositions for a
    // new item reuse it instead of asking ImageCacheManager again.
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    // poster_url wins over stream_icon; if both are null, posterUrl is null and the image gets a
    // null model.
    val posterUrl = (item.poster_url ?: item.stream_icon)?.let {
        RouteConnectionManager.getInstance(context).getFullImageUrl(it)
    }

    // The shape given to background rounds the gradient itself, and padding comes after it, so the
    // gradient also covers the padded area.
    Column(
        modifier = modifier
            .background(
                Brush.verticalGradient(BrowserTheme.Gradients.previewBackground),
                RoundedCornerShape(BrowserTheme.Dimens.cardRadius)
            )
            .padding(BrowserTheme.Dimens.spacing16),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed card size keeps the layout steady whether or not the image has loaded.
        Card(
            modifier = Modifier.size(BrowserTheme.Dimens.previewPosterWidth, BrowserTheme.Dimens.previewPosterHeight),
            shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius)
        ) {
            // Crop scales the image to cover the whole card and cuts off what overflows.
            AsyncImage(
                model = posterUrl,
                contentDescription = item.name,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(modifier = Modifier.height(BrowserTheme.Dimens.spacing12))
        Text(
            text = item.name,
            color = BrowserTheme.Colors.onSurface,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium
        )
        // A null rating shows nothing; so do an empty string and exactly "0", while "7.5" is shown
        // as "⭐ 7.5".
        item.rating?.let {
            if (it.isNotEmpty() && it != "0") {
                Text(
                    text = "⭐ $it",
                    color = BrowserTheme.Colors.ratingGold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = BrowserTheme.Dimens.spacing4)
                )
            }
        }
        Spacer(modifier = Modifier.height(BrowserTheme.Dimens.spacing16))
        // The callback gets the same item this panel was given.
        Button(
            onClick = { onPlay(item) },
            colors = ButtonDefaults.buttonColors(
                containerColor = BrowserTheme.Colors.accent,
                contentColor = BrowserTheme.Colors.background
            )
        ) {
            // No description, since the Play text next to it labels the button.
            Icon(Icons.Default.PlayArrow, contentDescription = null)
            Spacer(modifier = Modifier.width(BrowserTheme.Dimens.spacing8))
            Text("Play")
        }
    }
}
