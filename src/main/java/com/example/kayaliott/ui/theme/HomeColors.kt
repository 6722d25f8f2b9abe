/*
 * Holds the home screen's fixed color palette: dark backgrounds, translucent white layers, TV
 * focus colors, accents, status and notification hues, and two-color card gradients. Three
 * functions pick a subscription status color from a days-remaining count, and cardGradient turns a
 * color list into a linear brush.
 */
package com.example.kayaliott.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object HomeColors {

    // ── Fondos ──
    val background = Color(0xFF0F1115)
    val backgroundDark = Color(0xFF0A0C0F)
    val surface = Color(0xFF1A1D23)
    /**
     * Translucent white over the dark background gives a lighter glass tint; the hover variant
     * only raises alpha from 0.08 to 0.12.
     */
    val cardGlass = Color.White.copy(alpha = 0.08f)
    val cardGlassHover = Color.White.copy(alpha = 0.12f)

    // ── Focus (TV) ──
    val focusGold = Color(0xFFFFD700)
    val focusBorderOuter = Color.Black
    val focusBorderInner = Color.White
    /**
     * Same value as focusGold but a separate property, so changing one leaves the other as it is.
     */
    val focusGlow = Color(0xFFFFD700)

    // ── Acentos ──
    val accentPurple = Color(0xFFBB86FC)
    val accentCyan = Color(0xFF03DAC6)
    val accentPink = Color(0xFFFF6B9D)

    // ── Estados de suscripción ──
    val statusActive = Color(0xFF4CAF50)
    val statusWarning = Color(0xFFFFC107)
    val statusExpired = Color(0xFFFF5252)
    val statusTrial = Color(0xFF2196F3)

    // ── Notificaciones ──
    val notificationNormal = Color(0xFF2196F3)
    val notificationImportant = Color(0xFFFFC107)
    val notificationUrgent = Color(0xFFFF5252)
    val notificationBg = Color(0xFF1E1E2E)

    // ── Textos ──
    val textPrimary = Color.White
    val textSecondary = Color.White.copy(alpha = 0.7f)
    val textMuted = Color.White.copy(alpha = 0.5f)
    val textDisabled = Color.White.copy(alpha = 0.3f)
    val textOnFocus = Color.Black

    // ── Gradientes de tarjetas ──
    val gradientLiveTV = listOf(Color(0xFFF093FB), Color(0xFFF5576C))
    val gradientMovies = listOf(Color(0xFF4FACFE), Color(0xFF00F2FE))
    val gradientSeries = listOf(Color(0xFF43E97B), Color(0xFF38F9D7))
    val gradientFavorites = listOf(Color(0xFFFFC107), Color(0xFFFF6F00))

    // ── Glass effects ──
    val glassBorderGradient = Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.3f),
            Color.White.copy(alpha = 0.1f),
            Color.Transparent
        )
    )
    val glassHighlight = Color.White.copy(alpha = 0.15f)

    // ── Barra de progreso ──
    val progressBackground = Color.White.copy(alpha = 0.2f)
    /**
     * These alias other properties. Object properties initialize top to bottom, so accentCyan and
     * statusActive must stay declared above these.
     */
    val progressFill = accentCyan
    val progressComplete = statusActive

    /**
     * Thresholds are inclusive: zero or negative days gives expired, 1 through 7 gives warning, 8
     * or more gives active; for example, 7 days yields statusWarning at 20% alpha.
     */
    fun subscriptionPillBg(daysRemaining: Int): Color = when {
        daysRemaining <= 0 -> statusExpired.copy(alpha = 0.2f)
        daysRemaining <= 7 -> statusWarning.copy(alpha = 0.2f)
        else -> statusActive.copy(alpha = 0.2f)
    }

    /**
     * Same cutoffs as subscriptionPillBg at full opacity; changing a threshold means changing all
     * three functions.
     */
    fun subscriptionPillBorder(daysRemaining: Int): Color = when {
        daysRemaining <= 0 -> statusExpired
        daysRemaining <= 7 -> statusWarning
        else -> statusActive
    }

    fun subscriptionPillText(daysRemaining: Int): Color = when {
        daysRemaining <= 0 -> statusExpired
        daysRemaining <= 7 -> statusWarning
        else -> statusActive
    }

    /**
     * Default offsets stretch the gradient from the top-left to the bottom-right of the drawn
     * area.
     */
    fun cardGradient(colors: List<Color>) = Brush.linearGradient(colors)
}
