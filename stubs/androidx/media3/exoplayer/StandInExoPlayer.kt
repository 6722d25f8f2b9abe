// Stand-in for media3's ExoPlayer implementation (media3 is served, but its ExoPlayer decodes with the device's
// MediaCodec, which the Robolectric host lacks; the media3 types the app hands the player stand in with it): a plain
// player with no decoding. prepare() opens the media URL over HTTP, so an unreachable or failing stream becomes a
// player error; an HLS master playlist's audio renditions become the audio tracks, and a media playlist's #EXTINF total
// the duration. The position is computed from the wall clock while playing.
package androidx.media3.exoplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

internal class StandInExoPlayer : ExoPlayer {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var released = false
    // Raised by each load, stop and release; a load that finishes under an older number is dropped.
    private var loadNumber = 0
    private var audioGroup: TrackGroup? = null
    private var defaultAudio = 0
    private var wantsToPlay = false
    // The position at basePositionTime (ms of System.nanoTime); it advances from there while playing.
    private var basePosition = 0L
    private var basePositionTime = 0L

    override var playbackState = Player.STATE_IDLE
        private set
    override var playerError: PlaybackException? = null
        private set
    override var duration = C.TIME_UNSET
        private set
    override var playbackParameters = PlaybackParameters(1f)
        private set
    override var currentTracks = Tracks.EMPTY
        private set
    override var volume = 1f
        set(value) { field = value.coerceIn(0f, 1f) }
    override var trackSelectionParameters = TrackSelectionParameters()
        set(value) {
            field = value
            updateTracks()
        }
    override val isPlaying: Boolean get() = wantsToPlay && playbackState == Player.STATE_READY
    override var playWhenReady: Boolean
        get() = wantsToPlay
        set(value) = change { wantsToPlay = value }

    override val currentPosition: Long
        get() {
            val played = if (isPlaying) ((now() - basePositionTime) * playbackParameters.speed).toLong() else 0L
            return clamp(basePosition + played)
        }

    override fun setMediaItem(mediaItem: MediaItem) {
        change {
            this.mediaItem = mediaItem
            basePosition = 0L
            duration = C.TIME_UNSET
        }
        audioGroup = null
        updateTracks()
        if (playbackState != Player.STATE_IDLE) load()
    }

    override fun prepare() {
        if (!released && playbackState == Player.STATE_IDLE) load()
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun seekTo(positionMs: Long) = change { basePosition = clamp(positionMs) }

    override fun setPlaybackSpeed(speed: Float) = change { playbackParameters = PlaybackParameters(speed) }

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun stop() {
        loadNumber++
        setState(Player.STATE_IDLE)
    }

    override fun release() {
        listeners.clear()
        stop()
        released = true
    }

    /** Opens the media item's URL on a background thread; the outcome is applied on the player's thread. */
    private fun load() {
        val url = mediaItem?.uri ?: return
        val number = ++loadNumber
        playerError = null
        setState(Player.STATE_BUFFERING)
        thread(name = "StandInExoPlayer", isDaemon = true) {
            val outcome = try {
                open(url)
            } catch (e: PlaybackException) {
                e
            } catch (e: IOException) {
                PlaybackException(e.message ?: e.toString(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            } catch (e: Exception) {
                PlaybackException(e.message ?: e.toString(), e, PlaybackException.ERROR_CODE_UNSPECIFIED)
            }
            handler.post { if (number == loadNumber) loaded(outcome) }
        }
    }

    private fun loaded(outcome: Any) {
        if (outcome is PlaybackException) {
            Log.w("StandInExoPlayer", "Playback error ${outcome.errorCode}: ${outcome.message}")
            playerError = outcome
            listeners.forEach { it.onPlayerError(outcome) }
            setState(Player.STATE_IDLE)
            return
        }
        val media = outcome as Media
        change { duration = media.durationMs }
        audioGroup = if (media.audio.isEmpty()) null else TrackGroup(C.TRACK_TYPE_AUDIO, *media.audio.toTypedArray())
        defaultAudio = media.defaultAudio
        updateTracks()
        setState(Player.STATE_READY)
    }

    /** Rebuilds currentTracks from the audio renditions and the audio override, telling listeners if it changed. */
    private fun updateTracks() {
        val group = audioGroup
        val override = trackSelectionParameters.overrides[C.TRACK_TYPE_AUDIO]
        val selected = if (group != null && override != null && override.mediaTrackGroup === group && override.trackIndex in 0 until group.length) {
            override.trackIndex
        } else {
            defaultAudio
        }
        val shown = currentTracks.groups.firstOrNull()
        if (shown?.mediaTrackGroup === group && (shown == null || shown.isTrackSelected(selected))) return
        currentTracks = if (group == null) Tracks.EMPTY else Tracks(listOf(Tracks.Group(group, BooleanArray(group.length) { it == selected })))
        listeners.forEach { it.onTracksChanged(currentTracks) }
    }

    private fun setState(state: Int) {
        if (state != playbackState) change {
            playbackState = state
            listeners.forEach { it.onPlaybackStateChanged(state) }
        }
    }

    /** Runs [block] with the position fixed where it is now, then tells listeners if isPlaying changed. */
    private fun change(block: () -> Unit) {
        val wasPlaying = isPlaying
        basePosition = currentPosition
        basePositionTime = now()
        block()
        if (isPlaying != wasPlaying) listeners.forEach { it.onIsPlayingChanged(isPlaying) }
    }

    private fun clamp(positionMs: Long): Long =
        if (duration == C.TIME_UNSET) positionMs.coerceAtLeast(0L) else positionMs.coerceIn(0L, duration)

    private fun now(): Long = System.nanoTime() / 1_000_000

    /** What the media URL gave: the HLS audio renditions, the index of the default one, and the duration. */
    private class Media(val audio: List<Format>, val defaultAudio: Int, val durationMs: Long)

    private companion object {
        val attributeRegex = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
        val extinfRegex = Regex("^#EXTINF:([0-9.]+)")

        /** Reads the URL; for an HLS master playlist also the first variant's media playlist. */
        fun open(url: String): Media {
            val playlist = fetch(url) ?: return Media(emptyList(), 0, C.TIME_UNSET)
            val lines = playlist.lines().map { it.trim() }
            val audio = mutableListOf<Format>()
            var defaultAudio = -1
            var variant: String? = null
            lines.forEachIndexed { i, line ->
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    val attributes = attributeRegex.findAll(line.substringAfter(':'))
                        .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
                    if (attributes["TYPE"] == "AUDIO") {
                        if (attributes["DEFAULT"] == "YES" && defaultAudio < 0) defaultAudio = audio.size
                        audio += Format(attributes["URI"] ?: attributes["NAME"], attributes["NAME"], attributes["LANGUAGE"])
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF") && variant == null) {
                    variant = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                }
            }
            val media = variant?.let { fetch(URL(URL(url), it).toString()) } ?: playlist
            val durationMs = if (media.lines().none { it.trim() == "#EXT-X-ENDLIST" }) C.TIME_UNSET else {
                Math.round(media.lines().sumOf { extinfRegex.find(it.trim())?.groupValues?.get(1)?.toDouble() ?: 0.0 } * 1000)
            }
            return Media(audio, defaultAudio.coerceAtLeast(0), durationMs)
        }

        /** The body when it is an HLS playlist, null for other media (left unread); an HTTP error throws. */
        fun fetch(url: String): String? {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            try {
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw PlaybackException("Response code: $code", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                }
                val input = connection.inputStream
                val head = String(input.readNBytes(7), Charsets.UTF_8)
                return if (head == "#EXTM3U") head + String(input.readBytes(), Charsets.UTF_8) else null
            } finally {
                connection.disconnect()
            }
        }
    }
}
