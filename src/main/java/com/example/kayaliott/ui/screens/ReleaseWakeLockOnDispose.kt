package com.example.kayaliott.ui.screens

import android.app.Activity
import android.util.Log
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ReleaseWakeLockOnDispose(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window skips this; clearing the flag lets the screen sleep again.
        // Window flags are changed on the activity's UI thread.
        activity?.runOnUiThread { activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        Log.d("MovieShortsScreen", "Screen wake lock disabled")
    }
}
