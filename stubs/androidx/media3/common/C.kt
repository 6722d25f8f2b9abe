// Stand-in for androidx.media3.common.C (media3 is served, but its ExoPlayer decodes with the device's MediaCodec,
// which the Robolectric host lacks; the media3 types the app hands the player stand in with it): the constants the app
// and the stand-in player use.
package androidx.media3.common

object C {
    /** A time or duration that is not known. */
    const val TIME_UNSET = Long.MIN_VALUE + 1

    /** Track type of audio tracks. */
    const val TRACK_TYPE_AUDIO = 1
}
