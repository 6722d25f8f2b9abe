// Stand-in for the Android part of androidx.compose.ui.platform (ui-android is served only as an Android build for
// Android Compose, which can't be assembled here (Debian's aapt can't compile androidx.core's resources); the app runs
// on Compose desktop): the context and configuration that androidx.activity's setContent provides to the content.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }
