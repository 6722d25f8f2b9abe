/*
 * Builds the app's dark Material colour scheme from HomeColors and wraps content in it, along with
 * the saved view mode.
 */
package com.example.kayaliott.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.kayaliott.data.ViewModePreferences

/**
 * Material components take their colours from these roles, so buttons use focusGold and error
 * states use statusExpired.
 */
private val KayaliDarkColors = darkColorScheme(
    primary = HomeColors.focusGold,
    onPrimary = HomeColors.textOnFocus,
    secondary = HomeColors.accentPurple,
    tertiary = HomeColors.accentCyan,
    background = HomeColors.background,
    onBackground = HomeColors.textPrimary,
    surface = HomeColors.surface,
    onSurface = HomeColors.textPrimary,
    error = HomeColors.statusExpired
)

/**
 * The app's dark MaterialTheme. It also provides [LocalViewMode] from the saved preference
 * (or the screen's default), so TV sizing applies everywhere below it.
 */
@Composable
fun Kayali_OTTTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so the preference is read once; a later change is seen only when
    // this theme is composed anew.
    val viewMode = remember { ViewModePreferences.getInstance(context).getViewMode() }
    CompositionLocalProvider(LocalViewMode provides viewMode) {
        MaterialTheme(colorScheme = KayaliDarkColors, content = content)
    }
}
