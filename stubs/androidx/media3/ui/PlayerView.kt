// Stand-in for androidx.media3.ui PlayerView and AspectRatioFrameLayout's resize modes (media3 is served, but its
// ExoPlayer decodes with the device's MediaCodec, which the Robolectric host lacks; the media3 types the app hands the
// player stand in with it): the view that holds a player; it draws no video.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var useController: Boolean = true
    /** One of the AspectRatioFrameLayout.RESIZE_MODE_ constants. */
    var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT
}

/** How the video is fitted into the view. */
object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
    const val RESIZE_MODE_FILL = 1
    const val RESIZE_MODE_ZOOM = 2
}
