package com.example.kayaliott.ui.screens

import android.content.SharedPreferences
import android.util.Log

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.example.kayaliott.MainActivity
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.analytics.HeartbeatManager
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.ui.components.GlobalPlayerManager

/**
 * Cleanup run when the player's effect is disposed.
 */
class PlayerDisposeResult(
    private val analyticsTracker: UnifiedAnalyticsTracker?,
    private val exoPlayer: ExoPlayer,
    private val enableResumeFeature: Boolean,
    private val prefs: SharedPreferences,
    private val streamId: Int,
    private val heartbeatManager: HeartbeatManager?,
    private val analyticsStorage: AnalyticsStorage
) : DisposableEffectResult {

    override fun dispose() {
        // Save playback position
        savePlaybackPosition(enableResumeFeature, exoPlayer, prefs, streamId)

        // Reset global PlayerView reference
        MainActivity.currentPlayerView = null
        Log.d("VideoPlayerScreen", "v2.5.0: PlayerView disposed (keeping all remote callbacks)")

        // Stop tracking and save analytics session
        if (analyticsTracker != null) {
            // The heartbeat is stopped before tracking ends; without a tracker no session is
            // saved.
            heartbeatManager?.stopHeartbeat(analyticsTracker)
            val session = analyticsTracker.stopTracking()
            analyticsStorage.saveSession(session)
            Log.d("VideoPlayerScreen", "Analytics session saved: ${session.sessionId}")
        }
        // Released last, because the position save above is handed this player and must run while
        // it is still live. A player handed to the mini player plays on there.
        if (GlobalPlayerManager.player !== exoPlayer) exoPlayer.release()
    }
}
