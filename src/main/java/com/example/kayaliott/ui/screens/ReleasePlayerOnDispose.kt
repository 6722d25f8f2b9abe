/*
 * A Compose dispose handle for one short's video player. It releases a player that the card
 * created, which frees it for good, but only pauses a preloaded player so that the player can
 * still be used.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.example.kayaliott.api.ShortsApiService

class ReleasePlayerOnDispose(
    private val wasUsingPreloadedPlayer: Boolean,
    private val short: ShortsApiService.ShortItem,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        if (!wasUsingPreloadedPlayer) {
            Log.d("ShortVideoCard", "Releasing player for short ${short.id}")
            exoPlayer.release()
        } else {
            Log.d("ShortVideoCard", "Pausing preloaded player for short ${short.id} (parent manages lifecycle)")
            exoPlayer.pause()
        }
    }
}
