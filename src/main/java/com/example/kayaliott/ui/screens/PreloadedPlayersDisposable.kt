package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Cleanup for preloaded players, returned from a DisposableEffect.
 */
class PreloadedPlayersDisposable(
    private val preloadedPlayers: androidx.compose.runtime.snapshots.SnapshotStateMap<*, *>
) : DisposableEffectResult {
    override fun dispose() {
        // Every value is cast to ExoPlayer; a value of any other type throws here before clear
        // runs.
        preloadedPlayers.values.forEach { player ->
            (player as ExoPlayer).release()
        }
        preloadedPlayers.clear()
        android.util.Log.d("ShortsFeed", "Preloaded players released")
    }
}
