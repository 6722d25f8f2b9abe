package com.example.kayaliott.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.kayaliott.MainActivity
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.analytics.HeartbeatManager
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.ui.components.CustomPlayerControls
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.util.SecurityUtils
import kotlinx.coroutines.delay

/**
 * Controls hide after this long without a request to show them.
 */
private const val CONTROLS_HIDE_DELAY_MS = 5000L

/**
 * The player surface of the live, movie and series players and of the `player/…` route. It plays
 * [streamUrl] in an ExoPlayer shown through a PlayerView (which MainActivity's remote keys act
 * on), overlays CustomPlayerControls, tracks the session ([onTrackerCreated], heartbeats) and
 * keeps the screen on in landscape while shown. A movie resumes where it was left.
 *
 * [contentType] is "live_channel", "movie" or "series_episode"; [streamId] is the content id the
 * session and the saved position belong to. The controls start as [isControlsVisible], hide on
 * their own unless the caller's quick navigator is open ([isQuickNavigatorVisible]), and every
 * change is reported through [onControlsVisibilityChange]. CH+/CH- call [onPreviousChannel] /
 * [onNextChannel] and the number keys [onChannelChange]. BACK first hands the player to
 * [onMinimize] (which keeps it playing elsewhere), and a minimized player is closed when this one
 * starts. [movieId], [isSeries], [seriesId], [onReportClick], [isVpnBlocked] and
 * [onQuickNavigatorForChannelChange] are taken from the callers, which handle them themselves.
 */
@Composable
fun VideoPlayerScreen(
    streamUrl: String,
    title: String,
    streamId: Int,
    contentType: String = "movie",
    movieId: Int? = null,
    isControlsVisible: Boolean = true,
    onControlsVisibilityChange: (Boolean) -> Unit = {},
    onTrackerCreated: (UnifiedAnalyticsTracker) -> Unit = {},
    isQuickNavigatorVisible: Boolean = false,
    isSeries: Boolean = false,
    isFullscreen: Boolean = true,
    isLandscape: Boolean = true,
    seriesId: Int? = null,
    onReportClick: (() -> Unit)? = null,
    isVpnBlocked: Boolean = false,
    onChannelChange: ((Int) -> Unit)? = null,
    onQuickNavigatorForChannelChange: (() -> Unit)? = null,
    onNextChannel: (() -> Unit)? = null,
    onPreviousChannel: (() -> Unit)? = null,
    onMinimize: ((ExoPlayer) -> Unit)? = null,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Only movies resume where they were left
    val enableResumeFeature = contentType == "movie"
    val prefs = remember { context.getSharedPreferences("playback_positions", Context.MODE_PRIVATE) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            if (enableResumeFeature) seekTo(savedPlaybackPosition(prefs, streamId))
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    errorMessage = SecurityUtils.sanitizeErrorMessage(error.message)
                }
            })
            prepare()
            playWhenReady = true
        }
    }
    val playerView = remember {
        PlayerView(context).apply {
            player = exoPlayer
            useController = false
        }
    }

    // The remote's play/pause and seek keys act on this view's player while it is shown
    DisposableEffect(Unit) {
        MainActivity.currentPlayerView = playerView
        // A minimized movie gives way to this player; the same movie goes on from where it stands
        GlobalPlayerManager.expandPlayer()?.let { minimized ->
            if (enableResumeFeature && minimized.streamId == streamId) exoPlayer.seekTo(minimized.currentPosition)
            GlobalPlayerManager.closePlayer()
        }
        val tracker = UnifiedAnalyticsTracker(
            context, exoPlayer, contentType, streamId.toString(),
            if (contentType == "live_channel") streamId else null
        )
        onTrackerCreated(tracker)
        val heartbeatManager = HeartbeatManager(context)
        heartbeatManager.startHeartbeat(tracker)
        Log.d("VideoPlayerScreen", "Playing $contentType $streamId")
        PlayerDisposeResult(tracker, exoPlayer, enableResumeFeature, prefs, streamId, heartbeatManager, AnalyticsStorage(context))
    }

    DisposableEffect(isFullscreen, isLandscape) {
        val originalOrientation = activity?.requestedOrientation
        // The window belongs to the UI thread; composing there, this runs at once
        activity?.runOnUiThread {
            if (isLandscape) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            if (isFullscreen) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        OrientationDisposeResult(activity, originalOrientation)
    }

    var controlsVisible by remember { mutableStateOf(isControlsVisible) }
    // Counts the requests to show the controls, so that each one starts the hide timer over
    var showRequests by remember { mutableStateOf(0) }

    LaunchedEffect(controlsVisible) {
        onControlsVisibilityChange(controlsVisible)
    }
    LaunchedEffect(controlsVisible, showRequests, isQuickNavigatorVisible) {
        if (controlsVisible && !isQuickNavigatorVisible) {
            delay(CONTROLS_HIDE_DELAY_MS)
            controlsVisible = false
        }
    }

    DisposableEffect(onPreviousChannel, onNextChannel, onChannelChange) {
        MainActivity.onShowControlsRequested = {
            controlsVisible = true
            showRequests++
        }
        MainActivity.onBlueButtonPressed = { controlsVisible = !controlsVisible }
        MainActivity.onYellowButtonPressed = {
            playerView.resizeMode = when (playerView.resizeMode) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            Log.d("VideoPlayerScreen", "Resize mode ${playerView.resizeMode}")
        }
        MainActivity.onChannelUpPressed = onPreviousChannel
        MainActivity.onChannelDownPressed = onNextChannel
        MainActivity.onNumberKeyPressed = onChannelChange
        onDispose {
            MainActivity.onShowControlsRequested = null
            MainActivity.onBlueButtonPressed = null
            MainActivity.onYellowButtonPressed = null
            MainActivity.onChannelUpPressed = null
            MainActivity.onChannelDownPressed = null
            MainActivity.onNumberKeyPressed = null
        }
    }

    BackHandler {
        onMinimize?.invoke(exoPlayer)
        onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        AndroidView(factory = { playerView }, modifier = Modifier.fillMaxSize())

        errorMessage?.let { message ->
            Text(
                text = "Playback error: $message",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                color = Color.White,
                fontSize = 18.sp
            )
        }

        if (controlsVisible) {
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(24.dp),
                color = Color.White,
                fontSize = 20.sp
            )
        }

        CustomPlayerControls(
            player = exoPlayer,
            isVisible = controlsVisible,
            streamUrl = streamUrl,
            onPrevious = onPreviousChannel,
            onNext = onNextChannel,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
