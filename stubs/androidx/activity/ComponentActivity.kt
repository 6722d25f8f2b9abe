// Stand-in for androidx.activity (served only as an Android build for Android Compose, which can't be assembled here
// (Debian's aapt can't compile androidx.core's resources); the app runs on Compose desktop): an android.app.Activity
// that keeps the Compose content given to setContent, for the Compose desktop host to show, and hands the back press to
// the latest enabled BackHandler (without one the activity finishes, as on Android).
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content given to setContent, with LocalContext and LocalConfiguration provided. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    internal val backHandlers = mutableListOf<BackPressHandler>()

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val handler = backHandlers.lastOrNull { it.enabled }
        if (handler != null) handler.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }
}

internal class BackPressHandler(var enabled: Boolean, var onBack: () -> Unit)

/** Edge-to-edge drawing: the desktop host already draws the content over the whole window. */
fun ComponentActivity.enableEdgeToEdge() = Unit
