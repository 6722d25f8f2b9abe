// Stand-in for androidx.media3.common MediaItem, PlaybackParameters and PlaybackException (media3 is served, but its
// ExoPlayer decodes with the device's MediaCodec, which the Robolectric host lacks; the media3 types the app hands the
// player stand in with it).
package androidx.media3.common

/** The media a player plays, given by its URL. */
class MediaItem private constructor(val uri: String) {
    companion object {
        @JvmStatic
        fun fromUri(uri: String): MediaItem = MediaItem(uri)
    }
}

/** Playback speed (1.0 = normal). */
class PlaybackParameters(val speed: Float)

/** Why playback failed; [errorCode] is one of the ERROR_CODE_ constants. */
class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
    }
}
