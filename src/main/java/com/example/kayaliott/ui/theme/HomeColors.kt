package com.example.kayaliott.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object HomeColors {

    // ── Fondos ──
    val Background = Color(0xFF0F1115)
    val BackgroundDark = Color(0xFF0A0C0F)
    val Surface = Color(0xFF1A1D23)
    val CardGlass = Color.White.copy(alpha = 0.08f)
    val CardGlassHover = Color.White.copy(alpha = 0.12f)

    // ── Focus (TV) ──
    val FocusGold = Color(0xFFFFD700)
    val FocusBorderOuter = Color.Black
    val FocusBorderInner = Color.White
    val FocusGlow = Color(0xFFFFD700)

    // ── Acentos ──
    val AccentPurple = Color(0xFFBB86FC)
    val AccentCyan = Color(0xFF03DAC6)
    val AccentPink = Color(0xFFFF6B9D)

    // ── Estados de suscripción ──
    val StatusActive = Color(0xFF4CAF50)
    val StatusWarning = Color(0xFFFFC107)
    val StatusExpired = Color(0xFFFF5252)
    val StatusTrial = Color(0xFF2196F3)

    // ── Notificaciones ──
    val NotificationNormal = Color(0xFF2196F3)
    val NotificationImportant = Color(0xFFFFC107)
    val NotificationUrgent = Color(0xFFFF5252)
    val NotificationBg = Color(0xFF1E1E2E)

    // ── Textos ──
    val TextPrimary = Color.White
    val TextSecondary = Color.White.copy(alpha = 0.7f)
    val TextMuted = Color.White.copy(alpha = 0.5f)
    val TextDisabled = Color.White.copy(alpha = 0.3f)
    val TextOnFocus = Color.Black

    // ── Gradientes de tarjetas ──
    val GradientLiveTV = listOf(Color(0xFFF093FB), Color(0xFFF5576C))
    val GradientMovies = listOf(Color(0xFF4FACFE), Color(0xFF00F2FE))
    val GradientSeries = listOf(Color(0xFF43E97B), Color(0xFF38F9D7))
    val GradientFavorites = listOf(Color(0xFFFFC107), Color(0xFFFF6F00))

    // ── Glass effects ──
    val GlassBorderGradient = Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.3f),
            Color.White.copy(alpha = 0.1f),
            Color.Transparent
        )
    )
    val GlassHighlight = Color.White.copy(alpha = 0.15f)

    // ── Barra de progreso ──
    val ProgressBackground = Color.White.copy(alpha = 0.2f)
    /**
     * These alias other properties. Object properties initialize top to bottom, so AccentCyan and
     * StatusActive must stay declared above these.
     */
    val ProgressFill = AccentCyan
    val ProgressComplete = StatusActive

    /**
     * Days at or below 0, including negatives, count as expired; 1 to 7 count as warning; 8 and up
     * count as active. The fill uses each status color at 20% alpha.
     */
    fun subscriptionPillBg(daysRemaining: Int): Color = when {
        daysRemaining <= 0 -> StatusExpired.copy(alpha = 0.2f)
        daysRemaining <= 7 -> StatusWarning.copy(alpha = 0.2f)
        else -> StatusActive.copy(alpha = 0.2f)
    }

    /**
     * Uses the same thresholds as subscriptionPillBg and subscriptionPillText; change all three
     * together so the pill's fill, border and text agree.
     */
    fun subscriptionPillBorder(daysRemaining: Int): Color = when {
        daysRemaining <= 0 -> StatusExpired
        daysRemaining <= 7 -> StatusWarning
        else -> StatusActive
    }

    fun subscriptionPillText(daysRemaining: Int): Color = when {
        daysRemaining <= 0 -> StatusExpired
        daysRemaining <= 7 -> StatusWarning
        else -> StatusActive
    }

    /**
     * With no start or end offsets, the gradient runs from the top-left corner to the bottom-right
     * of the drawn area.
     */
    fun cardGradient(colors: List<Color>) = Brush.linearGradient(colors)
}
