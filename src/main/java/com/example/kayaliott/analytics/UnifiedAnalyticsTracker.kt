package com.example.kayaliott.analytics

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.kayaliott.managers.GlobalServerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * Tracks one playback session of [player] from construction until stopTracking(): time played,
 * data received by the app (TrafficStats; 0 where the platform does not count it), speeds, and
 * buffering events (each entry into STATE_BUFFERING). Call from the player's thread.
 */
class UnifiedAnalyticsTracker(
    context: Context,
    private val player: ExoPlayer,
    private val contentType: String,
    private val contentId: String,
    private val channelId: Int? = null
) {
    val sessionId: String = UUID.randomUUID().toString()

    private val globalServerManager = GlobalServerManager.getInstance(context)
    private val startTime = System.currentTimeMillis()
    private val startRxBytes = rxBytes()
    private var lastUpdateTime = startTime
    private var lastBytes = 0L
    private var bufferingEvents = 0
    private var tracking = true

    private val _currentMetrics = MutableStateFlow(StreamingMetrics(contentType, contentId, channelId))
    val currentMetrics: StateFlow<StreamingMetrics> = _currentMetrics.asStateFlow()

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (!tracking) return
                if (playbackState == Player.STATE_BUFFERING) bufferingEvents++
                updateMetrics()
            }
        })
        Log.d("UnifiedAnalyticsTracker", "Tracking $contentType $contentId, session $sessionId")
    }

    /** Refreshes [currentMetrics] from the player and the byte counter. */
    fun updateMetrics() {
        if (!tracking) return
        val now = System.currentTimeMillis()
        val bytes = rxBytes().let { if (it >= 0 && startRxBytes >= 0) it - startRxBytes else 0L }
        val duration = now - startTime
        val currentSpeed = if (now > lastUpdateTime) (bytes - lastBytes) * 8 / (now - lastUpdateTime) else 0L
        val avgSpeed = if (duration > 0) bytes * 8 / duration else 0L
        lastUpdateTime = now
        lastBytes = bytes
        _currentMetrics.value = _currentMetrics.value.copy(
            sessionDuration = duration,
            currentPositionMs = player.currentPosition,
            bytesDownloaded = bytes,
            currentSpeedKbps = currentSpeed,
            avgSpeedKbps = avgSpeed,
            bufferingEvents = bufferingEvents,
            currentResolution = getResolution(),
            // 100 for a session without buffering, 10 less for each buffering event.
            experienceScore = (100 - 10 * bufferingEvents).coerceAtLeast(0)
        )
    }

    /** The session's experience score (0-100) as its quality. */
    fun getStreamQuality(): Int = _currentMetrics.value.experienceScore

    /** The player reports no video size, so the resolution is not known. */
    fun getResolution(): String? = null

    /** Latency of the live server in use, for live content. */
    fun getPingLatency(): Int? =
        if (contentType == "live") globalServerManager.getCurrentLiveServer()?.latencyMs else null

    fun isBuffering(): Boolean = player.playbackState == Player.STATE_BUFFERING

    /** Ends the session and returns it, for AnalyticsStorage. */
    fun stopTracking(): AnalyticsSession {
        updateMetrics()
        tracking = false
        val metrics = _currentMetrics.value
        Log.d("UnifiedAnalyticsTracker", "Session $sessionId ended after ${metrics.sessionDuration / 1000}s")
        return AnalyticsSession(
            sessionId = sessionId,
            contentType = contentType,
            contentId = contentId,
            channelId = channelId,
            startTime = startTime,
            endTime = startTime + metrics.sessionDuration,
            durationMs = metrics.sessionDuration,
            bytesDownloaded = metrics.bytesDownloaded,
            avgSpeedKbps = metrics.avgSpeedKbps,
            bufferingEvents = metrics.bufferingEvents,
            experienceScore = metrics.experienceScore
        )
    }

    /** Bytes received by this app; TrafficStats.UNSUPPORTED (-1) where not counted. */
    private fun rxBytes(): Long = TrafficStats.getUidRxBytes(Process.myUid())
}
