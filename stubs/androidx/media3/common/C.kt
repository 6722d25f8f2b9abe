// Stand-in for androidx.media3.common.C (media3 is not served here): the constants the app and the stand-in player use.
package androidx.media3.common

object C {
    /** A time or duration that is not known. */
    const val TIME_UNSET = Long.MIN_VALUE + 1

    /** Track type of audio tracks. */
    const val TRACK_TYPE_AUDIO = 1
}
