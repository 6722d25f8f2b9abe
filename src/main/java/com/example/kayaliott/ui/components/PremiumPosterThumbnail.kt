/*
 * Draws one focusable, clickable poster tile: the image fills the tile and the label sits over it
 * at the bottom. A single interaction source is fed by both focusable and clickable. Its focus
 * flag drives the animated scale, the drawing order, the border and the label colour. Images come
 * through the loader from ImageCacheManager, kept with remember.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.example.kayaliott.ui.theme.BrowserTheme
import com.example.kayaliott.utils.ImageCacheManager

/**
 * Small poster of the movie detail page ("More Posters"): the cropped image with its label over a
 * bottom scrim. Gold border and scale 1.08 while focused; the size comes from [modifier].
 */
@Composable
fun PremiumPosterThumbnail(
    imageUrl: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    // Shared by focusable and clickable below, so the focus that focusable reports is what
    // isFocused reads.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Growing uses focusInDuration and shrinking uses focusOutDuration, chosen by the focus flag
    // at the moment the target changes.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) BrowserTheme.Animation.focusScale else 1f,
        animationSpec = tween(
            if (isFocused) BrowserTheme.Animation.focusInDuration else BrowserTheme.Animation.focusOutDuration
        ),
        label = "scale"
    )

    val shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius)

    // Modifier order counts here. zIndex and scale come before clip, so the whole rounded tile
    // grows and draws over its neighbours. clip comes before background, so the fill is rounded.
    // The border is drawn last, inside the same shape, and when unfocused it has zero width and a
    // transparent colour. indication is null, so there is no ripple; focus shows only as scale and
    // border.
    Box(
        modifier = modifier
            .zIndex(if (isFocused) 1f else 0f)
            .scale(scale)
            .clip(shape)
            .background(BrowserTheme.Colors.surfaceHigh)
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .border(
                width = if (isFocused) BrowserTheme.Dimens.focusRingWidth else 0.dp,
                color = if (isFocused) Color(0xFFD4AF37) else Color.Transparent,
                shape = shape
            )
    ) {
        // Crop fills whatever size the caller's modifier gives, cutting off what overflows.
        AsyncImage(
            model = imageUrl,
            contentDescription = label,
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Box stacks children in order, so this text is drawn over the image. The gradient behind
        // it keeps it readable on any poster, and it brightens while focused. It takes one line,
        // then ellipsis.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(BrowserTheme.Gradients.scrimVertical))
                .padding(BrowserTheme.Dimens.spacing4),
            style = MaterialTheme.typography.labelSmall,
            color = if (isFocused) BrowserTheme.Colors.onSurface else BrowserTheme.Colors.onSurfaceSecondary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
