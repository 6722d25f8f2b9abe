/*
 * Holds one process-wide ExoPlayer and the mini-player state, and notifies a single listener on
 * changes. Callers assign player directly, minimizePlayer sets the state, and closePlayer stops,
 * releases and clears both.
 */
package com.example.kayaliott.ui.components

import androidx.media3.exoplayer.ExoPlayer

/**
 * Singleton to manage global player state
 */
object GlobalPlayerManager {
    var player: ExoPlayer? = null
    var miniPlayerState: MiniPlayerState? = null
        private set

    /**
     * Only one listener is kept, so each setStateChangeListener call replaces the previous one.
     */
    private var onStateChanged: ((MiniPlayerState?) -> Unit)? = null

    fun setStateChangeListener(listener: (MiniPlayerState?) -> Unit) {
        onStateChanged = listener
    }

    fun minimizePlayer(state: MiniPlayerState) {
        miniPlayerState = state
        onStateChanged?.invoke(state)
    }

    fun expandPlayer(): MiniPlayerState? {
        return miniPlayerState
    }

    fun closePlayer() {
        player?.stop()
        player?.release()
        player = null
        miniPlayerState = null
        onStateChanged?.invoke(null)
    }

    fun updatePosition(position: Long) {
        // Does nothing when no state exists and, unlike updatePlayingState, never notifies the
        // listener.
        miniPlayerState = miniPlayerState?.copy(currentPosition = position)
    }

    fun updatePlayingState(isPlaying: Boolean) {
        miniPlayerState = miniPlayerState?.copy(isPlaying = isPlaying)
        onStateChanged?.invoke(miniPlayerState)
    }

    fun togglePlayPause() {
        player?.let { p ->
            if (p.isPlaying) {
                p.pause()
            } else {
                p.play()
            }
            updatePlayingState(p.isPlaying)
        }
    }

    /**
     * Needs both a state and a player, so it is false after closePlayer.
     */
    fun isActive(): Boolean = miniPlayerState != null && player != null
}
