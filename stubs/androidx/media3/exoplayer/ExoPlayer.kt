// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 is served, but its ExoPlayer decodes with the device's
// MediaCodec, which the Robolectric host lacks; the media3 types the app hands the player stand in with it): the player
// type the app holds, built as the stand-in player of StandInExoPlayer.kt.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.Player

interface ExoPlayer : Player {
    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        /** Listeners of the built player are called on the calling thread's looper (else the main looper). */
        fun build(): ExoPlayer = StandInExoPlayer()
    }
}
