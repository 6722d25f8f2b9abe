/*
 * Draws the on-screen playback controls for a Media3 ExoPlayer and keeps their state in step with
 * the player. A loop copies play state, position, duration and speed from the player into
 * remembered state holders every 200 ms. Those same holders go to a content builder that is
 * remembered per player and callbacks, so the controls and this function read and write one shared
 * set of state. Audio tracks are listed from the player's current track groups, with their
 * language taken from the player, from an HLS master playlist fetched in the background, or from
 * the track ID. The dialog writes the chosen track back as a track selection override, and skip
 * taps build up and are applied later as one seek.
 */
package com.example.kayaliott.ui.components

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.example.kayaliott.MainActivity
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the animated controls follow isVisible, so the audio dialog and the remote key keep working
 * while the controls are hidden. streamUrl is used only to fetch language names.
 */
@Composable
fun CustomPlayerControls(
    player: ExoPlayer,
    isVisible: Boolean,
    streamUrl: String = "",
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The scope belongs to this composition, so skip coroutines launched through it are cancelled
    // when the controls leave the composition.
    val coroutineScope = rememberCoroutineScope()
    // Parse HLS master playlist to extract language codes for tracks with blank language in metadata
    var hlsTrackLanguageMap by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Fetch and parse master.m3u8 when streamUrl changes
    LaunchedEffect(streamUrl) {
        // Only URLs that contain both the master playlist name and that port are fetched. For any
        // other URL the map keeps its previous value, which is empty on first use.
        if (streamUrl.contains("master.m3u8") && streamUrl.contains(":18080")) {
            try {
                withContext(Dispatchers.IO) {
                    // The blocking network read runs on the IO dispatcher so it does not stall the
                    // UI thread.
                    val playlist = URL(streamUrl).readText()
                    // Map each audio rendition NAME to its LANGUAGE
                    val nameRegex = Regex("NAME=\"([^\"]*)\"")
                    val languageRegex = Regex("LANGUAGE=\"([^\"]*)\"")
                    val languageMap = mutableMapOf<String, String>()
                    // For example, the line #EXT-X-MEDIA:TYPE=AUDIO,NAME="Hindi",LANGUAGE="hi"
                    // adds "Hindi" -> "hi". Lines missing either attribute are skipped, and when a
                    // NAME repeats, the last LANGUAGE wins.
                    playlist.lines()
                        .filter { it.startsWith("#EXT-X-MEDIA") && it.contains("TYPE=AUDIO") }
                        .forEach { line ->
                            val name = nameRegex.find(line)?.groupValues?.get(1)
                            val language = languageRegex.find(line)?.groupValues?.get(1)
                            if (!name.isNullOrEmpty() && !language.isNullOrEmpty()) {
                                languageMap[name] = language
                            }
                        }
                    // The map is replaced only after the whole playlist has been parsed. The new
                    // map changes the key of the re-detection effect below, which then rebuilds
                    // the track list.
                    hlsTrackLanguageMap = languageMap
                }
            } catch (e: Exception) {
                // On any failure the map stays as it was, and each track falls back to the
                // player's language or the one found in its ID.
                Log.w("CustomPlayerControls", "Failed to fetch HLS playlist: ${e.message}")
            }
        }
    }
    // Each value is kept both as a State object and as a delegate. The State objects go to the
    // content builder and the delegates are used here, and both read and write the same value.
    val isPlayingState = remember { mutableStateOf(player.isPlaying) }
    var isPlaying by isPlayingState
    val currentPositionState = remember { mutableStateOf(player.currentPosition) }
    var currentPosition by currentPositionState
    val durationState = remember { mutableStateOf(player.duration) }
    var duration by durationState
    val playbackSpeedState = remember { mutableStateOf(player.playbackParameters.speed) }
    var playbackSpeed by playbackSpeedState

    // Drag state for seeking
    val isSeekingState = remember { mutableStateOf(false) }
    // Reading through the delegate reads the state's current value, so each pass of the polling
    // loop sees the latest drag status.
    val isSeeking by isSeekingState
    val seekPosition = remember { mutableStateOf(0f) }

    // Accumulated skip for rapid taps
    val accumulatedSkipSeconds = remember { mutableStateOf(0) }
    val skipDirection = remember { mutableStateOf(0) } // -1 for backward, 1 for forward
    // Holds the pending delayed seek so that the next tap can cancel it.
    val skipJob = remember { mutableStateOf<Job?>(null) }
    val showSkipIndicator = remember { mutableStateOf(false) }

    // Audio track selection - use mutableStateOf for list to ensure recomposition
    val audioTracksState = remember { mutableStateOf<List<AudioTrackInfo>>(emptyList()) }
    var audioTracks by audioTracksState
    val showAudioDialogState = remember { mutableStateOf(false) }
    var showAudioDialog by showAudioDialogState

    // Button press states for visual feedback
    val backwardPressed = remember { mutableStateOf(false) }
    val forwardPressed = remember { mutableStateOf(false) }

    // The effect is keyed on player and isVisible, so the loop restarts whenever the controls are
    // shown or hidden. It keeps running for as long as this composable stays in the composition.
    LaunchedEffect(player, isVisible) {
        while (true) {
            // Polling pauses while the user drags, so the player's old position does not pull the
            // slider back during a seek.
            if (!isSeeking) {
                isPlaying = player.isPlaying
                currentPosition = player.currentPosition
                // When the duration is unknown (C.TIME_UNSET) the player reports a negative value.
                // That is stored as 0, which the seek bar shows as no progress.
                duration = if (player.duration > 0) player.duration else 0L
                playbackSpeed = player.playbackParameters.speed
            }
            delay(200)
        }
    }

    // Detect audio tracks helper function - defined before LaunchedEffect calls it
    fun detectAudioTracks(currentHlsMap: Map<String, String>) {
        // Builds a fresh list from the player's current groups and replaces audioTracks in one
        // assignment, so readers see either the old list or the new one, never a half-built list.
        val trackList = mutableListOf<AudioTrackInfo>()
        // Counts only audio groups. selectAudioTrack recounts them in the same order to find the
        // group again.
        var audioGroupCounter = 0  // Tracks which audio group we're on (0, 1, 2...)

        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    val isSelected = group.isTrackSelected(trackIndex)
                    val language = format.language
                    val trackId = format.id ?: ""
                    val label = format.label ?: ""

                    // Try to extract language from HLS map using the track label
                    val hlsMapLanguage = currentHlsMap[label]

                    // Try to extract language from URI fallback
                    val uriLanguage = extractLanguageFromUri(trackId)

                    // Determine final language code priority:
                    // 1. ExoPlayer's language (if valid)
                    // 2. HLS map language (from parsed m3u8)
                    // 3. URI language (from track ID)
                    // 4. "Unknown"
                    val finalLanguage = when {
                        // Example: language "und", label "audio_0", no map entry and ID
                        // "stream_hin.m3u8". The URI branch then gives "hin", and the label branch
                        // below turns that into "Hindi".
                        !language.isNullOrEmpty() && language != "und" -> language
                        !hlsMapLanguage.isNullOrEmpty() -> hlsMapLanguage
                        !uriLanguage.isNullOrEmpty() -> uriLanguage
                        else -> "Unknown"
                    }

                    // Use the format label unless it is a generic "audio_" name
                    val displayLabel = when {
                        // A real label wins even when the language is "Unknown", while a generic
                        // "audio_0" falls through to the language name. Tracks that reach the last
                        // branch and share one group also share the same "Track N" number.
                        !label.isNullOrEmpty() && !label.startsWith("audio_") -> label
                        finalLanguage != "Unknown" -> getLanguageName(finalLanguage)
                        else -> "Track ${audioGroupCounter + 1}"
                    }

                    // Store the audioGroupCounter (not groupIndex) for accurate track selection
                    trackList.add(
                        AudioTrackInfo(
                            index = trackIndex,
                            groupIndex = audioGroupCounter,
                            language = finalLanguage,
                            label = displayLabel,
                            isSelected = isSelected
                        )
                    )
                    Log.d("CustomPlayerControls", "  Added track: $displayLabel (lang=$finalLanguage, id=$trackId, hlsMap=${hlsMapLanguage ?: "none"}) audioGroup=$audioGroupCounter trackIdx=$trackIndex overallGroup=$groupIndex selected=$isSelected")
                }
                audioGroupCounter++
            }
        }

        // Assigning a new list to the state triggers recomposition of the dialog and of any
        // control that reads it.
        audioTracks = trackList
        Log.d("CustomPlayerControls", "Found ${trackList.size} audio tracks total")
    }

    // Listen for track changes in player; the listener goes with the controls or the player
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                Log.d("CustomPlayerControls", "onTracksChanged: groups=${tracks.groups.size}")
                // The list is rebuilt only when the new tracks contain at least one audio group.
                // Updates with no audio group leave audioTracks unchanged.
                var audioGroupFound = false
                tracks.groups.forEachIndexed { groupIndex, group ->
                    Log.d("CustomPlayerControls", "  Group $groupIndex: type=${group.type}, length=${group.length}")
                    if (group.type == C.TRACK_TYPE_AUDIO) {
                        audioGroupFound = true
                    }
                }
                if (audioGroupFound) {
                    // The map is read through its delegate, so the listener uses whatever map has
                    // loaded by the time tracks change.
                    detectAudioTracks(hlsTrackLanguageMap)
                }
            }
        }
        player.addListener(listener)
        // The listener is removed when the controls leave the composition or the player instance
        // changes, so an old player never calls into these state holders.
        onDispose { player.removeListener(listener) }
    }

    // Re-detect audio tracks when HLS language map changes
    // This is needed because the HLS map is parsed asynchronously after the composable first renders
    LaunchedEffect(hlsTrackLanguageMap) {
        // An empty map means the fetch has not finished or was never made. In that case only track
        // changes from the listener fill the list.
        if (hlsTrackLanguageMap.isNotEmpty()) {
            if (player.currentTracks.groups.isNotEmpty()) {
                Log.d("CustomPlayerControls", "HLS map loaded, re-detecting tracks...")
                detectAudioTracks(hlsTrackLanguageMap)
            }
        }
    }

    // The State holders are passed instead of their values, so the builder runs again only when
    // the player or a callback changes, yet the UI still follows every state update.
    val controlsContent = remember(player, onPrevious, onNext) {
        CustomPlayerControlsContent(
            player, isSeekingState, seekPosition, durationState, currentPositionState, onPrevious, onNext,
            coroutineScope, backwardPressed, skipDirection, accumulatedSkipSeconds, showSkipIndicator,
            forwardPressed, skipJob, isPlayingState, audioTracksState, showAudioDialogState, playbackSpeedState
        )
    }

    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(animationSpec = tween(300), initialAlpha = 0.0f) + slideInVertically(initialOffsetY = { it }, animationSpec = tween(300)),
        exit = fadeOut(animationSpec = tween(200)) + slideOutVertically(targetOffsetY = { it }, animationSpec = tween(200)),
        modifier = modifier
    ) {
        // The built content is invoked with the AnimatedVisibility scope as its receiver.
        controlsContent(this)
    }

    // The remote's GREEN key opens the audio track dialog, as the audio button does
    DisposableEffect(Unit) {
        // The callback checks audioTracks when the key is pressed, so the key does nothing until
        // at least one track has been detected. Disposal clears the static slot.
        MainActivity.onGreenButtonPressed = { if (audioTracks.isNotEmpty()) showAudioDialog = true }
        onDispose { MainActivity.onGreenButtonPressed = null }
    }

    // Audio Track Selection Dialog - rendered OUTSIDE AnimatedVisibility so it works even if controls are hidden
    if (showAudioDialog) {
        // After a selection the player reports new tracks, onTracksChanged rebuilds the list, and
        // the isSelected marks in the dialog update.
        AudioTrackDialog(
            tracks = audioTracks,
            onTrackSelected = { track ->
                selectAudioTrack(player, track)
                showAudioDialog = false
            },
            onDismiss = { showAudioDialog = false }
        )
    }
}

/**
 * Handles rapid skip taps: each tap adds 10 s in [direction] (-1 back, 1 forward), and the
 * accumulated skip is applied once, 1.5 s after the last tap.
 */
internal fun handleSkip(
    coroutineScope: CoroutineScope,
    skipDirection: MutableState<Int>,
    accumulatedSkipSeconds: MutableState<Int>,
    showSkipIndicator: MutableState<Boolean>,
    backwardPressed: MutableState<Boolean>,
    forwardPressed: MutableState<Boolean>,
    skipJob: MutableState<Job?>,
    player: ExoPlayer,
    direction: Int
) {
    // Switching direction discards the count for the other direction. For example, back, back,
    // forward gives +10 s, not -10 s.
    if (skipDirection.value != direction) {
        accumulatedSkipSeconds.value = 0
        skipDirection.value = direction
    }
    accumulatedSkipSeconds.value += 10
    showSkipIndicator.value = true

    // Flash the button
    if (direction < 0) {
        backwardPressed.value = true
    } else {
        forwardPressed.value = true
    }

    // Reset flash after a short delay
    coroutineScope.launch {
        // The flash uses its own coroutine, so the button flash ends even when the pending seek is
        // cancelled by a later tap.
        delay(150)
        // Clears the press flash after 150 ms, which scales the button back to full size.
        if (direction < 0) backwardPressed.value = false else forwardPressed.value = false
    }

    // Cancelling the previous pending job restarts the 1.5 s wait on every tap, so only the last
    // tap of a burst performs the seek.
    skipJob.value?.cancel()
    skipJob.value = coroutineScope.launch {
        delay(1500)  // Wait for final position
        // Uses the position at seek time; three forward taps from 60 000 ms give 30 s, so 90
        // 000 ms. The end is clamped only when the duration is known (not on live streams).
        val target = player.currentPosition + (accumulatedSkipSeconds.value * 1000L * direction)
        // Backward example: two taps at 15 000 ms give 20 s, so the target is -5 000 ms, which is
        // clamped to 0.
        val newPos = if (player.duration > 0) target.coerceIn(0L, player.duration) else target.coerceAtLeast(0L)
        player.seekTo(newPos)
        Log.d("CustomPlayerControls", "Applied skip: ${accumulatedSkipSeconds.value}s ${if (direction > 0) "forward" else "backward"}")
        delay(500)   // Let seek complete
        // Once the count and direction are reset and the skip indicator is hidden, the next tap
        // starts a new burst.
        accumulatedSkipSeconds.value = 0
        skipDirection.value = 0
        showSkipIndicator.value = false
    }
}

/**
 * The icon is drawn as text sized at 45% of the button's dp value. For example, a 56.dp button
 * gives a 25.2 sp glyph.
 */
@Composable
internal fun ControlButton(icon: String, label: String, onClick: () -> Unit, size: Dp) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.15f)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(text = icon, fontSize = (size.value * 0.45f).sp)
        }
    }
}

/**
 * The slider value is the played fraction from 0 to 1. onSeek receives that fraction on each drag
 * step and onSeekFinished runs on release, so the caller must turn the fraction into a position.
 */
@Composable
internal fun SeekBarWithTime(
    currentPosition: Long,
    duration: Long,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit
) {
    var sliderPosition by remember { mutableStateOf(0f) }
    // Example: 30 000 ms played out of 120 000 ms gives 0.25. An unknown duration of 0 gives 0
    // instead of a division by zero.
    val progress = if (duration > 0) currentPosition.toFloat() / duration else 0f

    // Keep the slider in sync with playback progress
    LaunchedEffect(progress) {
        // Each change in playback progress overwrites the local slider value. Between changes,
        // drag steps write it directly.
        sliderPosition = progress
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                Text(
                    text = formatDuration(currentPosition),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // With the numbers above, the remaining time shows "-01:30". A position past the
            // duration is shown as "-00:00".
            val remaining = duration - currentPosition
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                Text(
                    text = "-" + formatDuration(if (remaining > 0) remaining else 0L),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The Slider's default range of 0 to 1 matches the fraction, so no valueRange is set.
        Slider(
            value = sliderPosition,
            onValueChange = {
                sliderPosition = it
                onSeek(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            onValueChangeFinished = onSeekFinished,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFD4AF37),
                activeTrackColor = Color(0xFFD4AF37),
                inactiveTrackColor = Color.White.copy(alpha = 0.3f)
            )
        )
    }
}

@Composable
private fun AudioTrackDialog(
    tracks: List<AudioTrackInfo>,
    onTrackSelected: (AudioTrackInfo) -> Unit,
    onDismiss: () -> Unit
) {
    // This logs on every recomposition of the dialog, not only when it opens.
    Log.d("CustomPlayerControls", "AudioTrackDialog showing ${tracks.size} tracks")
    // The Close button and a dismiss request both call onDismiss. Tapping a row calls
    // onTrackSelected, and the caller then closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\uD83C\uDFA7", fontSize = 24.sp)
                Text(
                    text = "Select Audio (${tracks.size})",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Rows follow the order of the list, which is the player's group order and then
                // the track order within each group.
                tracks.forEach { info ->
                    Surface(
                        onClick = { onTrackSelected(info) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (info.isSelected) Color(0xFFD4AF37).copy(alpha = 0.3f) else Color.Transparent
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = info.label,
                                modifier = Modifier.weight(1f),
                                color = Color.White
                            )
                            if (info.isSelected) {
                                Text("\u2713", color = Color(0xFFD4AF37))
                            }
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFF1A1A1A)
    )
}

/**
 * This only draws the control. The callbacks decide the new speed, and the speed list here affects
 * only which buttons look enabled, since dimmed buttons still call their callbacks.
 */
@Composable
internal fun SpeedControlInline(
    currentSpeed: Float,
    onSlower: () -> Unit,
    onFaster: () -> Unit,
    onReset: () -> Unit
) {
    // Float speeds are compared within 0.01, so a speed of 1.004 still counts as normal and shows
    // the plain colours.
    val isNormalSpeed = abs(currentSpeed - 1.0f) < 0.01f
    val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
    // A speed that is not in the list gives -1. For example, 1.1f gives -1, so the minus button is
    // dimmed while the plus button stays lit.
    val currentIndex = speeds.indexOfFirst { abs(it - currentSpeed) < 0.01f }
    val canSlower = currentIndex > 0
    val canFaster = currentIndex < speeds.lastIndex

    Surface(
        shape = RoundedCornerShape(24.dp),
        color = if (!isNormalSpeed) Color(0xFFD4AF37).copy(alpha = 0.2f) else Color.White.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                onClick = onSlower,
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = if (canSlower) Color.White.copy(alpha = 0.2f) else Color.Transparent
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "\u2212",
                        color = if (canSlower) Color.White else Color.White.copy(alpha = 0.3f),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The centre label shows the speed through formatSpeed, and tapping it calls onReset.
            Surface(
                onClick = onReset,
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent
            ) {
                Text(
                    text = formatSpeed(currentSpeed),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (isNormalSpeed) Color.White else Color(0xFFD4AF37),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Surface(
                onClick = onFaster,
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = if (canFaster) Color.White.copy(alpha = 0.2f) else Color.Transparent
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "+",
                        color = if (canFaster) Color.White else Color.White.copy(alpha = 0.3f),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Returns the full language name for a language code
 */
private fun getLanguageName(code: String): String {
    // The code is lowercased before matching, so "ENG" and "eng" both give "English".
    return when (code.lowercase()) {
        // ISO 639-1 codes
        "ar" -> "Arabic"
        "bn" -> "Bengali"
        "de" -> "German"
        "en" -> "English"
        "es" -> "Spanish"
        "fr" -> "French"
        "gu" -> "Gujarati"
        "hi" -> "Hindi"
        "ja" -> "Japanese"
        "kn" -> "Kannada"
        "ko" -> "Korean"
        "ml" -> "Malayalam"
        "mr" -> "Marathi"
        "pa" -> "Punjabi"
        "pt" -> "Portuguese"
        "ru" -> "Russian"
        "ta" -> "Tamil"
        "te" -> "Telugu"
        "ur" -> "Urdu"
        "zh" -> "Chinese"
        // ISO 639-2 three-letter codes
        "ara" -> "Arabic"
        "ben" -> "Bengali"
        "chi" -> "Chinese"
        "cmn" -> "Chinese"
        "deu" -> "German"
        "eng" -> "English"
        "fra" -> "French"
        "guj" -> "Gujarati"
        "hin" -> "Hindi"
        "jpn" -> "Japanese"
        "kan" -> "Kannada"
        "kor" -> "Korean"
        "mal" -> "Malayalam"
        "mar" -> "Marathi"
        "pan" -> "Punjabi"
        "por" -> "Portuguese"
        "rus" -> "Russian"
        "spa" -> "Spanish"
        "tam" -> "Tamil"
        "tel" -> "Telugu"
        "und" -> "Unknown"
        "urd" -> "Urdu"
        // Default - let the platform resolve the name, else show the code in upper case
        else -> try {
            // Codes not in the table are named by the platform Locale, so the result depends on
            // the device's display language.
            Locale(code).displayLanguage
        } catch (e: Exception) {
            code.uppercase()
        }
    }
}

/**
 * Extracts language code from track ID/URI
 * Examples:
 *   - "stream_eng.m3u8" -> "eng"
 *   - "stream_hin.m3u8" -> "hin"
 *   - "/path/to/audio_tamil.m3u8" -> "tam"
 */
private fun extractLanguageFromUri(uri: String): String? {
    // An empty ID returns null straight away, which sends the caller on to "Unknown".
    if (uri.isEmpty()) return null

    // Try to extract from stream_xxx.m3u8 or similar patterns
    val regex = Regex("stream_([a-z]{2,3})\\.m3u8", RegexOption.IGNORE_CASE)
    // This pattern is tried first: 2 or 3 letters, any case, returned lowercased. For example,
    // "STREAM_TA.m3u8" gives "ta".
    val match = regex.find(uri)
    if (match != null) {
        return match.groupValues[1].lowercase()
    }

    // Try to extract language from common patterns like _eng, _hin, _tel, etc.
    val langCodes = listOf("eng", "hin", "tam", "tel", "kan", "mal", "mar", "ben", "guj", "pan", "urd", "ara", "spa", "fra", "deu", "jpn", "kor", "chi", "por", "rus")
    // Codes are matched as plain substrings in list order, and the first hit wins. That is why
    // "audio_tamil.m3u8" matches "_tam" and returns "tam".
    for (code in langCodes) {
        if (uri.lowercase().contains("_$code") || uri.lowercase().contains("/$code") || uri.lowercase().endsWith("$code.m3u8")) {
            return code
        }
    }

    // No match returns null, and the caller then uses "Unknown".
    return null
}

/**
 * Example: 3 725 000 ms gives 3725 s, which is shown as "1:02:05". 65 000 ms gives "01:05", and
 * zero or negative input gives "00:00".
 */
private fun formatDuration(ms: Long) : String {
    if (ms <= 0) return "00:00"
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/**
 * A speed equal to its own truncated value prints without decimals. So 2.0 gives "2x", while 1.25
 * gives "1.25x" and 0.5 gives "0.5x".
 */
internal fun formatSpeed(speed: Float): String {
    return if (speed == speed.toLong().toFloat()) "${speed.toInt()}x" else "${speed}x"
}

/**
 * The track is found again by walking the current groups and counting only the audio ones, the
 * same way detectAudioTracks counted them, so the stored group number refers to audio groups only.
 */
private fun selectAudioTrack(player: ExoPlayer, track: AudioTrackInfo) {
    var audioGroupIndex = 0
    Log.d("CustomPlayerControls", "Attempting to select track: ${track.label} (groupIndex=${track.groupIndex}, index=${track.index})")

    player.currentTracks.groups.forEachIndexed { groupIdx, group ->
        if (group.type == C.TRACK_TYPE_AUDIO) {
            Log.d("CustomPlayerControls", "  Checking audio group $audioGroupIndex (actualIndex=$groupIdx)")
            // Example: with groups [video, audio, audio, text], a track with groupIndex 1 is in
            // the group at overall index 2.
            if (audioGroupIndex == track.groupIndex) {
                // Found the matching group
                val selectionIndex = track.index
                Log.d("CustomPlayerControls", "  Found matching group! Selecting track $selectionIndex in group $groupIdx")

                // Use TrackSelectionOverride to select the track
                val override = TrackSelectionOverride(group.mediaTrackGroup, selectionIndex)
                // setOverrideForType replaces any earlier audio override, so only the newest
                // choice stays in the selection parameters.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(override)
                    .build()

                Log.d("CustomPlayerControls", "Selected audio track: ${track.label}")
                // forEachIndexed is inline, so this return leaves selectAudioTrack and skips the
                // warning below.
                return
            }
            audioGroupIndex++
        }
    }

    // This is reached when the groups changed after the list was built and no longer have that
    // many audio groups.
    Log.w("CustomPlayerControls", "Could not find audio group ${track.groupIndex} for track ${track.label}")
}
