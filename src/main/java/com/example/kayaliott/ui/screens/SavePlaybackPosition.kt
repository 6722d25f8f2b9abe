package com.example.kayaliott.ui.screens

import android.content.SharedPreferences
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

/**
 * Stores where [exoPlayer] stands in stream [streamId], so that the next start of the same stream
 * resumes there. Does nothing unless [enableResumeFeature] is set.
 */
fun savePlaybackPosition(enableResumeFeature: Boolean, exoPlayer: ExoPlayer, prefs: SharedPreferences, streamId: Int) {
    if (!enableResumeFeature) return
    val position = exoPlayer.currentPosition
    prefs.edit().putLong(positionKey(streamId), position).apply()
    Log.d("VideoPlayerScreen", "Saved position ${position / 1000}s for stream $streamId")
}

/**
 * The position savePlaybackPosition stored for [streamId], or 0 when none was stored.
 */
internal fun savedPlaybackPosition(prefs: SharedPreferences, streamId: Int): Long =
    prefs.getLong(positionKey(streamId), 0L)

private fun positionKey(streamId: Int) = "position_$streamId"
