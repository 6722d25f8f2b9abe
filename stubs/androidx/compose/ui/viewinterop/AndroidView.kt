// Stand-in for androidx.compose.ui.viewinterop.AndroidView (ui-android is served only as an Android build for Android
// Compose, which can't be assembled here (Debian's aapt can't compile androidx.core's resources); the app runs on
// Compose desktop): keeps an Android view in the composition; the desktop host cannot draw Android views, so it takes
// the modifier's space with an empty Box.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Creates the view once with [factory] and applies [update] to it on each recomposition. */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    update(view)
    Box(modifier)
}
