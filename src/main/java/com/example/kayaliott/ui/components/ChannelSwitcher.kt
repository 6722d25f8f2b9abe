/*
 * Draws a right-aligned panel of channels over a full-size area that dismisses on a tap,
 * highlighting the focused row and marking the playing channel. focusedIndex drives both the
 * highlight and an effect that scrolls the list, and the footer shows either the countdown to the
 * focused channel or the key hints. The only state held here is the list's scroll position; focus,
 * countdown and switching stay with the caller.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.StreamItem

/**
 * Channel up/down overlay of the live player. The caller moves [focusedIndex] with the remote's
 * channel keys and counts [countdownSeconds] down before switching to the focused channel; this
 * only draws the list and takes taps. Nothing here takes D-pad focus, so OK and BACK stay with the
 * player screen.
 */
@Composable
fun ChannelSwitcher(
    channels: List<StreamItem>,
    currentChannelId: Int,
    focusedIndex: Int,
    countdownSeconds: Int,
    onChannelSelected: (StreamItem) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered, so the scroll position survives recompositions as focusedIndex changes.
    val listState = rememberLazyListState()
    // getOrNull turns an index outside the list, such as -1 or any index on an empty list, into
    // null, and the footer then shows the hints.
    val focusedChannel = channels.getOrNull(focusedIndex)

    // Keeps the focused row in view with two rows above it
    LaunchedEffect(focusedIndex) {
        // Skips scrolling for an index outside the list, for example when channels is empty.
        if (focusedIndex in channels.indices) {
            // Focus on 7 scrolls to item 5, leaving rows 5 and 6 above it, and focus on 1 clamps
            // to item 0. A new index restarts the effect, which cancels a scroll that is still
            // running.
            listState.animateScrollToItem((focusedIndex - 2).coerceAtLeast(0))
        }
    }

    // A tap outside the panel closes the switcher
    Box(
        modifier = modifier
            .focusProperties { canFocus = false }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
    ) {
        // Anchored to the end edge at 320 dp wide and 80% of the height, so the player stays
        // visible to its left.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(320.dp)
                .fillMaxHeight(0.8f)
                .padding(end = 24.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
            tonalElevation = 8.dp
        ) {
            // The parts run top to bottom: title, divider, list, divider, footer.
            Column(modifier = Modifier.padding(vertical = 12.dp)) {
                Text(
                    text = "Channels",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = Color(0xFFD4AF37),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                // weight(1f) gives the list only the room between the dividers, so the footer
                // stays on screen however many channels there are.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState
                ) {
                    // index is the position in channels and drives both the highlight and the
                    // number shown.
                    itemsIndexed(channels) { index, channel ->
                        val isFocused = index == focusedIndex
                        // The playing channel is found by stream_id, not by position, so its mark
                        // stays while focus moves. When currentChannelId is not in the list, no
                        // row is marked.
                        val isPlaying = channel.stream_id == currentChannelId
                        // Without canFocus = false the clickable row would take D-pad focus. A tap
                        // calls onChannelSelected at once, and because clickable comes before the
                        // padding, the padded area is part of the tap target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusProperties { canFocus = false }
                                .clickable { onChannelSelected(channel) }
                                .background(if (isFocused) Color(0xFFD4AF37).copy(alpha = 0.25f) else Color.Transparent)
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // One-based number, so the third channel shows "3".
                            Text(
                                text = "${index + 1}",
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 12.sp
                            )
                            // weight(1f) pushes the playing marker to the row's end; long names
                            // end in an ellipsis.
                            Text(
                                text = channel.name,
                                modifier = Modifier.weight(1f),
                                color = if (isFocused) Color.White else Color.White.copy(alpha = 0.7f),
                                fontSize = 14.sp,
                                fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // Only the row matching currentChannelId gets the marker.
                            if (isPlaying) {
                                Text(text = "\u25B6", color = Color(0xFF4CAF50), fontSize = 12.sp)
                            }
                        }
                    }
                }
                // Separates the list from the footer line.
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                // The countdown only runs while another channel than the playing one is focused
                Text(
                    text = if (focusedChannel != null && focusedChannel.stream_id != currentChannelId) {
                        "Switching to ${focusedChannel.name} in ${countdownSeconds}s"
                    } else {
                        "CH +/- to choose, OK to switch, BACK to cancel"
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )
            }
        }
    }
}
