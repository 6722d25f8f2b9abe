/*
 * Draws the control overlay for a video player: a seek bar, then a transport row (previous,
 * rewind, play/pause, fast-forward, next), then a row with an audio-track chip and a
 * playback-speed stepper. CustomPlayerControlsContent reads everything it shows from MutableState
 * objects handed in by its caller, and it writes to those states from its click handlers. Seeks,
 * play/pause and speed changes go straight to the ExoPlayer. Playing state, speed, duration and
 * position are all read from state rather than from the player, so the overlay shows whatever was
 * last written to those states. Rewind and fast-forward taps both go through handleSkip with the
 * same shared skip states, and the small composables at the end turn those values into button
 * contents.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs

/**
 * Bundles the player, callbacks and shared states so that calling an instance like a function
 * draws the whole overlay. A null onPrevious or onNext removes that button together with its
 * spacer.
 */
internal class CustomPlayerControlsContent(
    private val player: ExoPlayer,
    private val isSeeking: MutableState<Boolean>,
    private val seekPosition: MutableState<Float>,
    private val duration: MutableState<Long>,
    private val currentPosition: MutableState<Long>,
    private val onPrevious: (() -> Unit)?,
    private val onNext: (() -> Unit)?,
    private val coroutineScope: CoroutineScope,
    private val backwardPressed: MutableState<Boolean>,
    private val skipDirection: MutableState<Int>,
    private val accumulatedSkipSeconds: MutableState<Int>,
    private val showSkipIndicator: MutableState<Boolean>,
    private val forwardPressed: MutableState<Boolean>,
    private val skipJob: MutableState<Job?>,
    private val isPlaying: MutableState<Boolean>,
    private val audioTracks: MutableState<List<AudioTrackInfo>>,
    private val showAudioDialog: MutableState<Boolean>,
    private val playbackSpeed: MutableState<Float>
) {
    /**
     * The operator modifier lets an instance be called as controls(scope) from composable code.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // The gradient runs from transparent at the top to 85% black at the bottom, which darkens
        // the video only behind the buttons.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.6f),
                            Color.Black.copy(alpha = 0.85f)
                        )
                    )
                )
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While dragging, show the seek target instead of the player position
            val displayPosition = if (isSeeking.value) {
                (seekPosition.value * duration.value).toLong()
            } else {
                // For example, seekPosition 0.5 with a duration of 120000 ms shows 60000 ms while
                // the thumb is held.
                currentPosition.value
            }

            // Each drag update only records the fraction and raises isSeeking so displayPosition
            // follows the thumb; the player is not touched until the drag finishes.
            val onSeekBarChange = remember {
                { position: Float ->
                    isSeeking.value = true
                    seekPosition.value = position
                    Unit
                }
            }

            val onSeekBarChangeFinished = remember(player) {
                {
                    // The fraction from the seek bar is scaled by the duration, so 0.25 of 200000
                    // ms seeks to 50000 ms. The seek is sent before isSeeking is cleared, so the
                    // bar follows seekPosition until the target has reached the player. With an
                    // unknown duration (shown as 0, live streams) there is nothing to seek to.
                    if (duration.value > 0) player.seekTo((seekPosition.value * duration.value).toLong())
                    isSeeking.value = false
                    Unit
                }
            }

            // Positions and duration are passed in milliseconds, and the seek bar reports back a
            // fraction through onSeek.
            SeekBarWithTime(
                currentPosition = displayPosition,
                duration = duration.value,
                onSeek = onSeekBarChange,
                onSeekFinished = onSeekBarChangeFinished
            )

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spacer sits inside this branch, so there is no stray gap when there is no
                // previous item.
                if (onPrevious != null) {
                    ControlButton(
                        icon = "\u23ee\ufe0f",
                        label = "Prev",
                        onClick = onPrevious,
                        size = 44.dp
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                }

                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // The button shrinks to 0.85 while backwardPressed is true, and the
                    // high-stiffness spring makes the press and release snap quickly. The flag is
                    // one of the states handed to handleSkip below.
                    val backwardScale by animateFloatAsState(
                        targetValue = if (backwardPressed.value) 0.85f else 1f,
                        animationSpec = spring(stiffness = Spring.StiffnessHigh)
                    )

                    val onBackwardClick = remember(coroutineScope, player) {
                        {
                            // Both skip buttons pass handleSkip the same state objects and the
                            // player, and they differ only in the last argument: -1 here and 1 for
                            // forward.
                            handleSkip(
                                coroutineScope, skipDirection, accumulatedSkipSeconds, showSkipIndicator,
                                backwardPressed, forwardPressed, skipJob, player, -1
                            )
                        }
                    }

                    // The indicator shows a running total only when skipDirection is negative, so
                    // a pending forward skip leaves this button showing its icon.
                    Surface(
                        onClick = onBackwardClick,
                        modifier = Modifier
                            .size(56.dp)
                            .scale(backwardScale),
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.15f),
                        content = {
                            BackwardSkipIndicator(
                                visible = showSkipIndicator.value,
                                direction = skipDirection.value,
                                seconds = accumulatedSkipSeconds.value
                            )
                        }
                    )
                }

                Spacer(modifier = Modifier.width(20.dp))

                val onPlayPauseClick = remember(player) {
                    {
                        // The toggle reads player.isPlaying, not the isPlaying state. While the
                        // player is buffering, isPlaying is false, so a tap sets playWhenReady to
                        // true instead of pausing.
                        player.playWhenReady = !player.isPlaying
                        Unit
                    }
                }

                // The icon follows the isPlaying state, so it changes only when that state
                // changes, not at the moment of the tap.
                Surface(
                    onClick = onPlayPauseClick,
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    color = Color(0xFFD4AF37),
                    content = { PlayPauseIcon(isPlaying = isPlaying.value) }
                )

                Spacer(modifier = Modifier.width(20.dp))

                Box(
                    contentAlignment = Alignment.Center
                ) {
                    val forwardScale by animateFloatAsState(
                        targetValue = if (forwardPressed.value) 0.85f else 1f,
                        animationSpec = spring(stiffness = Spring.StiffnessHigh)
                    )

                    val onForwardClick = remember(coroutineScope, player) {
                        {
                            handleSkip(
                                coroutineScope, skipDirection, accumulatedSkipSeconds, showSkipIndicator,
                                backwardPressed, forwardPressed, skipJob, player, 1
                            )
                        }
                    }

                    // This mirrors the rewind button: the total appears here only while
                    // skipDirection is positive.
                    Surface(
                        onClick = onForwardClick,
                        modifier = Modifier
                            .size(56.dp)
                            .scale(forwardScale),
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.15f),
                        content = {
                            ForwardSkipIndicator(
                                visible = showSkipIndicator.value,
                                direction = skipDirection.value,
                                seconds = accumulatedSkipSeconds.value
                            )
                        }
                    )
                }

                if (onNext != null) {
                    Spacer(modifier = Modifier.width(16.dp))
                    ControlButton(
                        icon = "\u23ed\ufe0f",
                        label = "Next",
                        onClick = onNext,
                        size = 44.dp
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The chip appears only when there is at least one track. If no track is marked
                // selected, currentTrack is null and the chip reads "Audio".
                if (audioTracks.value.isNotEmpty()) {
                    val currentTrack = audioTracks.value.firstOrNull { it.isSelected }
                    // The tap only raises showAudioDialog; whatever observes that state is
                    // responsible for showing a dialog.
                    val onAudioChipClick = remember { { showAudioDialog.value = true; Unit } }
                    Surface(
                        onClick = onAudioChipClick,
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White.copy(alpha = 0.15f),
                        content = { AudioTrackChip(track = currentTrack) }
                    )

                    Spacer(modifier = Modifier.width(16.dp))
                }

                val onSpeedDecrement = remember(player) {
                    {
                        // Speeds step through this fixed ladder. The current speed is matched with
                        // a 0.01 tolerance, so small float differences still find their entry.
                        val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
                        val currentIndex = speeds.indexOfFirst { abs(it - playbackSpeed.value) < 0.01f }
                        // At 0.25 (index 0), or at a speed that matches no entry (index -1),
                        // nothing happens. At 1.0 (index 3), the speed steps down to 0.75.
                        if (currentIndex > 0) {
                            // Only the player is changed here. The label is redrawn once the
                            // playbackSpeed state is updated.
                            player.setPlaybackSpeed(speeds[currentIndex - 1])
                        }
                        Unit
                    }
                }

                val onSpeedIncrement = remember(player) {
                    {
                        val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
                        val currentIndex = speeds.indexOfFirst { abs(it - playbackSpeed.value) < 0.01f }
                        // At 3.0, the last entry, or at a speed that matches no entry, nothing
                        // changes. Otherwise the next entry is applied, so 1.25 at index 4 steps up to 1.5.
                        if (currentIndex in 0 until speeds.lastIndex) {
                            player.setPlaybackSpeed(speeds[currentIndex + 1])
                        }
                        Unit
                    }
                }

                // Reset always applies 1.0, even when the current speed is not on the ladder.
                val onSpeedReset = remember(player) {
                    { player.setPlaybackSpeed(1.0f); Unit }
                }

                // The label shows playbackSpeed, and the three callbacks cover the slower, faster
                // and reset taps.
                SpeedControlInline(
                    currentSpeed = playbackSpeed.value,
                    onSlower = onSpeedDecrement,
                    onFaster = onSpeedIncrement,
                    onReset = onSpeedReset
                )
            }
        }
    }
}

/**
 * Content of the rewind button: the accumulated "-Ns" while a backward skip is pending, else ⏪.
 */
@Composable
internal fun BackwardSkipIndicator(visible: Boolean, direction: Int, seconds: Int) {
    // The total appears only when all three conditions hold. For example, visible with direction
    // -1 and 20 seconds shows "-20s", while direction 1 with the same values shows the rewind
    // icon.
    SkipIndicator(if (visible && direction < 0 && seconds > 0) "-${seconds}s" else "\u23EA")
}

/**
 * Content of the fast-forward button: the accumulated "+Ns" while a forward skip is pending, else ⏩.
 */
@Composable
internal fun ForwardSkipIndicator(visible: Boolean, direction: Int, seconds: Int) {
    // This is the forward counterpart: direction 1 with 30 seconds shows "+30s", and zero seconds
    // falls back to the icon even while the indicator is visible.
    SkipIndicator(if (visible && direction > 0 && seconds > 0) "+${seconds}s" else "\u23E9")
}

/**
 * Fills the round Surface it is placed in and centres one bold white line of text, shared by both
 * skip buttons.
 */
@Composable
private fun SkipIndicator(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Content of the play/pause button: ⏸ while playing, else ▶.
 */
@Composable
internal fun PlayPauseIcon(isPlaying: Boolean) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The text is black so it stands out on the gold play button.
        Text(text = if (isPlaying) "\u23F8" else "\u25B6", color = Color.Black, fontSize = 30.sp)
    }
}

/**
 * Content of the audio chip: the selected track's label, or "Audio" when none is marked selected.
 */
@Composable
internal fun AudioTrackChip(track: AudioTrackInfo?) {
    // The safe call and Elvis operator cover a null track, which happens when no entry in the list
    // is marked selected.
    Text(
        text = "\uD83C\uDFA7 ${track?.label ?: "Audio"}",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 14.sp
    )
}
