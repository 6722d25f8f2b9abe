package com.example.kayaliott.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the original orientation and clears the keep-screen-on flag on dispose
 */
class OrientationDisposeResult(
    private val activity: Activity?,
    private val originalOrientation: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity skips both restores.
        activity?.apply {
            // The window belongs to the UI thread; there this runs at once.
            runOnUiThread {
                // With no recorded original orientation, this falls back to portrait.
                requestedOrientation = originalOrientation ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
