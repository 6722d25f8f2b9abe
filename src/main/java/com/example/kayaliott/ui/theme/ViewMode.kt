package com.example.kayaliott.ui.theme

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Layout mode — COMPACT for mobile/small screens, TV for large screens / Android TV.
 * Provided via CompositionLocal.
 */
enum class ViewMode { COMPACT, TV }

val LocalViewMode: ProvidableCompositionLocal<ViewMode> = compositionLocalOf { ViewMode.COMPACT }

fun getDefaultViewMode(context: Context): ViewMode {
    val metrics = context.resources.displayMetrics
    // Dividing pixels by density gives dp, so 1920px at density 2.0 is 960dp and counts as TV.
    val widthDp = metrics.widthPixels / metrics.density
    // A leanback device is TV whatever its width.
    val isLeanback = context.packageManager.hasSystemFeature("android.software.leanback")

    return when {
        // Leanback feature = Android TV device
        isLeanback -> ViewMode.TV
        // Width >= 960dp = large tablet / TV-size screen
        widthDp >= 960f -> ViewMode.TV
        // Everything else = phone or small tablet
        else -> ViewMode.COMPACT
    }
}

/**
 * Falls back to COMPACT, not getDefaultViewMode, when no provider sets a mode.
 */
@Composable fun rememberViewMode(): ViewMode = LocalViewMode.current
