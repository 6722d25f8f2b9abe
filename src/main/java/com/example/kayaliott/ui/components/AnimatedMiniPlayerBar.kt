/*
 * Draws the minimized player's bar, feeds the shared ExoPlayer into an embedded PlayerView and
 * routes the buttons to GlobalPlayerManager or to the caller's callbacks. A tap on the bar and the
 * expand button share one lambda, so the position is saved before onExpand either way. The
 * play/pause icon follows state.isPlaying, not the player, so it only flips once the caller passes
 * a new state.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * Bottom bar of the minimized movie: its video ([player], the one GlobalPlayerManager holds),
 * title, play/pause, expand and close. It slides in while [state] is set and out when it is
 * cleared. Expand first stores the player's position in GlobalPlayerManager's state, so the full
 * player can go on from there.
 */
@Composable
fun AnimatedMiniPlayerBar(
    state: MiniPlayerState?,
    player: ExoPlayer?,
    onExpand: () -> Unit,
    onClose: () -> Unit
) {
    // The order matters: the position must be stored before onExpand runs, or the full player
    // could read the old value. With a null player nothing is saved, and the player still expands.
    val expand = {
        player?.let { GlobalPlayerManager.updatePosition(it.currentPosition) }
        onExpand()
    }
    // The slide lambdas return the full bar height as the offset, so the bar enters from just
    // below its place and leaves the same way.
    AnimatedVisibility(
        visible = state != null,
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut()
    ) {
        // The state is null only while the bar slides out
        if (state == null) return@AnimatedVisibility
        // The whole row expands on tap; the icon buttons inside take their own clicks, so
        // play/pause and close do not also expand.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(BrowserTheme.Dimens.miniPlayerHeight)
                .background(BrowserTheme.Colors.surfaceHigh)
                .clickable(onClick = expand),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // factory runs once per view; useController = false hides PlayerView's own controls.
            // update runs on recomposition and attaches whichever player is passed now, so a null
            // player leaves the view empty.
            AndroidView(
                factory = { context -> PlayerView(context).apply { useController = false } },
                modifier = Modifier
                    .width(BrowserTheme.Dimens.miniPlayerVideoWidth)
                    .fillMaxHeight(),
                update = { view -> view.player = player }
            )
            // Gap between the video and the text column.
            Spacer(modifier = Modifier.width(BrowserTheme.Dimens.spacing12))
            // weight(1f) gives the text all remaining width, keeping the three buttons pinned at
            // the end.
            Column(modifier = Modifier.weight(1f)) {
                // The title is cut to one line with an ellipsis so the bar keeps its fixed height.
                Text(
                    text = state.title,
                    color = BrowserTheme.Colors.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Without a category name the second line is left out and only the title shows.
                state.categoryName?.let {
                    Text(
                        text = it,
                        color = BrowserTheme.Colors.onSurfaceTertiary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The toggle acts through GlobalPlayerManager, not on the player passed here.
            IconButton(onClick = { GlobalPlayerManager.togglePlayPause() }) {
                // Reads the state's flag, so the icon shows what the caller last reported.
                if (state.isPlaying) {
                    // ⏸ (material's core icons have no pause)
                    Text(text = "\u23F8", color = BrowserTheme.Colors.onSurface)
                } else {
                    // Play arrow while paused.
                    Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = BrowserTheme.Colors.onSurface)
                }
            }
            // Same lambda as the row tap, so the position is saved here too.
            IconButton(onClick = expand) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Expand", tint = BrowserTheme.Colors.onSurface)
            }
            // Close only calls the callback; the player is left alone here.
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = BrowserTheme.Colors.onSurfaceSecondary)
            }
        }
    }
}
