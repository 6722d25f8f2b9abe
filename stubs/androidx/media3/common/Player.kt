// Stand-in for androidx.media3.common.Player (media3 is served, but its ExoPlayer decodes with the device's MediaCodec,
// which the Robolectric host lacks; the media3 types the app hands the player stand in with it): the player interface
// as the app uses it.
package androidx.media3.common

/** A media player: its state, position, tracks, and the listeners told of their changes. */
interface Player {
    /** Told of the player's changes on the thread that created the player; every method does nothing by default. */
    interface Listener {
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    /** One of the STATE_ constants. */
    val playbackState: Int
    /** The error that stopped playback, null after a successful prepare. */
    val playerError: PlaybackException?
    /** True while ready and asked to play. */
    val isPlaying: Boolean
    var playWhenReady: Boolean
    val currentPosition: Long
    /** In ms, or C.TIME_UNSET when not known. */
    val duration: Long
    val playbackParameters: PlaybackParameters
    var volume: Float
    val currentTracks: Tracks
    var trackSelectionParameters: TrackSelectionParameters

    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun stop()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
