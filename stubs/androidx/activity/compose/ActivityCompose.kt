// Stand-in for androidx.activity.compose (served only as an Android build for Android Compose, which can't be assembled
// here (Debian's aapt can't compile androidx.core's resources); the app runs on Compose desktop): setContent and
// BackHandler.
package androidx.activity.compose

import androidx.activity.BackPressHandler
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    composeContent = {
        CompositionLocalProvider(LocalContext provides this, LocalConfiguration provides resources.configuration) {
            content()
        }
    }
}

/** The latest enabled BackHandler of the activity in LocalContext receives its back press. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity
    val handler = remember { BackPressHandler(enabled, onBack) }
    SideEffect {
        handler.enabled = enabled
        handler.onBack = onBack
    }
    DisposableEffect(activity) {
        activity?.backHandlers?.add(handler)
        onDispose { activity?.backHandlers?.remove(handler) }
    }
}
