package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Cleanup for preloaded players, returned from a DisposableEffect.
 */
class PreloadedPlayersDisposable(
    private val preloadedPlayers: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, ExoPlayer>
) : DisposableEffectResult {
    override fun dispose() {
        // Every preloaded player is released before the map is cleared.
        preloadedPlayers.values.forEach { player ->
            player.release()
        }
        preloadedPlayers.clear()
        android.util.Log.d("ShortsFeed", "Preloaded players released")
    }
}
