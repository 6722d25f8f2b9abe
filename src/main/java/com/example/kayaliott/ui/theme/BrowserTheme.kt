/*
 * Holds fixed design values for a Compose UI: colors, gradient color lists, dp sizes, sp text
 * sizes and animation timings, grouped into nested singleton objects that other code reads
 * directly. Nothing here changes at runtime. Gradients builds its lists from Colors, and Kotlin
 * initializes the Colors object on first access, so it does not matter that Gradients is declared
 * above Colors.
 */
package com.example.kayaliott.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centralized theme design tokens for consistent styling across all screens.
 */
object BrowserTheme {

    // ── Background Gradients ──────────────────────────────────────────────
    object Gradients {
        val backgroundVertical = listOf(
            Colors.backgroundGradientStart,
            Colors.backgroundGradientEnd
        )

        /**
         * Ends fully transparent, so the translucent focus glow fades out instead of stopping at a
         * solid edge.
         */
        val cardFocusGlow = listOf(
            Colors.focusGlow,
            Color.Transparent
        )

        /**
         * copy(alpha = 0.8f) keeps the background's color and replaces only its alpha, so the
         * scrim darkens toward the background without fully hiding what lies beneath.
         */
        val scrimVertical = listOf(
            Color.Transparent,
            Colors.background.copy(alpha = 0.8f)
        )

        /**
         * backgroundVertical and this list use the same two colors in opposite order, because
         * backgroundGradientStart equals background and backgroundGradientEnd equals surface.
         */
        val previewBackground = listOf(
            Colors.surface,
            Colors.background
        )
    }

    // ── Colors ────────────────────────────────────────────────────────────
    object Colors {
        // Background layers
        val background = Color(0xFF0B0D12)
        /**
         * Same value as background; change both together or the gradient start will no longer
         * match the plain background.
         */
        val backgroundGradientStart = Color(0xFF0B0D12)
        val backgroundGradientEnd = Color(0xFF11141A)

        // Surfaces (cards, panels)
        val surface = Color(0xFF11141A)
        val surfaceHigh = Color(0xFF171A22)
        val surfaceVariant = Color(0xFF1A1D24)

        // Text
        val onSurface = Color(0xFFE6EAF2)
        val onSurfaceSecondary = Color(0xFFA4ACB9)
        val onSurfaceTertiary = Color(0xFF6B7280)

        // Accent
        val accent = Color(0xFF00E5FF)
        /**
         * Holds the same value as accent and focusRing; changing one does not change the others.
         */
        val accentGlow = Color(0xFF00E5FF)
        val accentDim = Color(0xFF00B8D4)

        // Live / alerts
        val liveRed = Color(0xFFFF3B30)
        val warning = Color(0xFFFFB020)
        val success = Color(0xFF4CAF50)

        // Feature indicators
        val favorite = Color(0xFFE91E63)
        val ratingGold = Color(0xFFFFD700)

        // Focus ring
        val focusRing = Color(0xFF00E5FF)
        val focusGlow = Color(0x3300E5FF)
        val focusOverlay = Color(0x1A00E5FF)

        // Selection
        val selectedBackground = Color(0x3300E5FF)
        val selectedBorder = Color(0xFF00E5FF)

        // Shadows
        val shadowLight = Color(0x40000000)
        val shadowMedium = Color(0x80000000)
        val shadowDark = Color(0xB3000000)
    }

    // ── Dimensions ────────────────────────────────────────────────────────
    object Dimens {
        // Spacing scale
        val spacing4 = 4.dp
        val spacing8 = 8.dp
        val spacing12 = 12.dp
        val spacing16 = 16.dp
        val spacing20 = 20.dp
        val spacing24 = 24.dp
        val spacing32 = 32.dp
        val spacing48 = 48.dp
        val spacing64 = 64.dp

        // Safe areas
        val safeAreaTV = 48.dp
        val safeAreaMobile = 16.dp

        // Corner radii
        val cardRadius = 12.dp
        val dividerThickness = 1.dp
        val posterRadius = 12.dp
        val buttonRadius = 8.dp
        val chipRadius = 16.dp

        // Grid sizing
        val posterWidthTV = 180.dp
        /**
         * TV and mobile posters both keep a 2:3 ratio (180x270 and 120x180), so keep that ratio
         * when resizing either pair.
         */
        val posterHeightTV = 270.dp
        val posterWidthMobile = 120.dp
        val posterHeightMobile = 180.dp
        val liveThumbnailWidth = 160.dp
        /**
         * 160x90 is a 16:9 frame.
         */
        val liveThumbnailHeight = 90.dp

        // Sidebar
        val sidebarWidthExpanded = 200.dp
        /**
         * Collapsing the sidebar frees 200 - 80 = 120dp of width.
         */
        val sidebarWidthCollapsed = 80.dp
        val sidebarItemHeight = 56.dp

        // Preview panel
        val previewAreaHeight = 160.dp
        val previewPosterWidth = 110.dp
        val previewPosterHeight = 150.dp

        // Mini player
        val miniPlayerHeight = 72.dp
        val miniPlayerVideoWidth = 100.dp

        // Grid spacing
        val gridSpacingTV = 20.dp
        val gridSpacingMobile = 12.dp

        // Grid columns
        val gridColumnsTV = 5
        /**
         * Five TV posters with four gaps span 5*180 + 4*20 = 980dp; three mobile posters with two
         * gaps span 3*120 + 2*12 = 384dp.
         */
        val gridColumnsMobile = 3

        // Shadows / elevation
        val shadowDefault = 8.dp
        val shadowFocused = 24.dp
        val shadowElevated = 16.dp

        // Focus ring
        val focusRingWidth = 3.dp

        // Touch targets
        val minTouchTarget = 48.dp

        // Icon sizes
        val iconSizeSmall = 20.dp
        val iconSizeMedium = 24.dp
        val iconSizeLarge = 32.dp
    }

    // ── Typography Scale ──────────────────────────────────────────────────
    object Typography {
        /**
         * Each TV size is at least as large as its mobile counterpart, e.g. titleLarge is 28sp
         * versus 22sp.
         */
        val titleLargeTV = 28.sp
        val titleMediumTV = 22.sp
        val titleSmallTV = 18.sp
        val bodyLargeTV = 18.sp
        val bodyMediumTV = 16.sp
        val bodySmallTV = 14.sp
        val labelTV = 12.sp

        val titleLargeMobile = 22.sp
        val titleMediumMobile = 18.sp
        val titleSmallMobile = 16.sp
        val bodyLargeMobile = 14.sp
        val bodyMediumMobile = 13.sp
        val bodySmallMobile = 12.sp
        val labelMobile = 10.sp
    }

    // ── Animation Constants ───────────────────────────────────────────────
    object Animation {
        /**
         * The Int values fit the Int durationMillis of Compose tween specs, and the Long values
         * fit the Long argument of coroutine delay.
         */
        const val crossfadeDuration = 200
        const val pageTransitionDuration = 300
        const val controlsHideDelay = 3000L
        const val previewUpdateDelay = 80L
        const val kenBurnsDuration = 8000
        const val kenBurnsAmplitude = 8
        const val shimmerDuration = 1200
        const val fadeInDuration = 200
        const val fadeOutDuration = 150
        const val slideInDuration = 250
        const val focusInDuration = 120
        const val focusOutDuration = 180
        /**
         * A focused 180dp poster scales to 180 * 1.08 = 194.4dp; the subtle 1.03 gives 185.4dp.
         */
        const val focusScale = 1.08f
        const val focusScaleSubtle = 1.03f
    }

}
