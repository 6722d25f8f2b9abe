package com.example.kayaliott.ui.screens

import android.app.Activity
import android.util.Log
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Helper class for wake lock disposable.
 */
class WakeLockDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    /**
     * With a null activity or window the flag clear is skipped, yet the log line still runs.
     */
    override fun dispose() {
        // Allow screen to sleep again when leaving player
        // Window flags are changed on the activity's UI thread.
        activity?.runOnUiThread { activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        Log.d("LiveChannelPlayer", "v2.4.2: Screen wake lock OFF")
    }
}
