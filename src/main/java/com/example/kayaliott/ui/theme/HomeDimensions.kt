/*
 * Maps each ViewMode to a fixed size for home-screen layout, icons, navigation, cards, focus
 * effects, text and pills, so callers read one value per mode instead of branching themselves.
 * Every function is an exhaustive when over the two enum values, so adding a ViewMode entry stops
 * each function from compiling until it gets its own branch. LocalViewMode supplies the mode in
 * composition and defaults to COMPACT. getDefaultViewMode picks TV on leanback devices or on
 * screens at least 960dp wide. Nothing is stored, so the functions can be called in any order.
 */
package com.example.kayaliott.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centralized sizing constants — COMPACT (mobile) vs TV mode.
 */
object HomeDimensions {

    // ── Global Scale Factor ───────────────────────────────────────────────────
    fun scaleFactor(mode: ViewMode): Float = when (mode) {
        ViewMode.COMPACT -> 1.0f
        // The TV values below are written out in each function, not computed from this factor.
        // screenPadding goes from 24 to 48dp (2x) while cardSize goes from 140 to 180dp (about
        // 1.29x), so changing 1.4f here moves no other size.
        ViewMode.TV -> 1.4f
    }

    // ── Layout ────────────────────────────────────────────────────────────────
    fun screenPadding(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 48.dp
    }

    fun sectionSpacing(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 32.dp
    }

    fun itemSpacing(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    // ── Icons ─────────────────────────────────────────────────────────────────
    fun iconSmall(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 16.dp
        ViewMode.TV -> 20.dp
    }

    fun iconMedium(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 32.dp
    }

    fun iconLarge(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 40.dp
        ViewMode.TV -> 56.dp
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    fun navBarHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 48.dp
        ViewMode.TV -> 64.dp
    }

    fun navIconSize(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 32.dp
    }

    fun navItemPadding(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    // ── Cards ─────────────────────────────────────────────────────────────────
    fun cardSize(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 140.dp
        ViewMode.TV -> 180.dp
    }

    /**
     * Same 12/16dp pair as itemSpacing, but a separate value, so either can be retuned alone;
     * cardGap below is wider at 16/24dp.
     */
    fun cardSpacing(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    fun cardGap(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 16.dp
        ViewMode.TV -> 24.dp
    }

    fun cardCornerRadius(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    fun cardPadding(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    // ── Featured / Large Cards ────────────────────────────────────────────────
    fun featuredCardWidth(mode: ViewMode): Dp = when (mode) {
        // The featured card is 280:180 in COMPACT (about 1.56) but 400:280 on TV (about 1.43), so
        // its shape changes between modes, not just its size.
        ViewMode.COMPACT -> 280.dp
        ViewMode.TV -> 400.dp
    }

    fun featuredCardHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 180.dp
        ViewMode.TV -> 280.dp
    }

    /**
     * Returns the same values as featuredCardHeight, but the two are independent, so editing one
     * leaves the other unchanged.
     */
    fun featuredHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 180.dp
        ViewMode.TV -> 280.dp
    }

    // ── Quick Access Cards ────────────────────────────────────────────────────
    fun quickAccessHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 100.dp
        ViewMode.TV -> 140.dp
    }

    // ── Continue Watching Cards ───────────────────────────────────────────────
    fun continueWatchingWidth(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 180.dp
        ViewMode.TV -> 260.dp
    }

    fun continueWatchingHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 100.dp
        ViewMode.TV -> 150.dp
    }

    fun continueCardWidth(mode: ViewMode): Dp = when (mode) {
        // Smaller than the continueWatching pair (140x80 against 180x100 in COMPACT); neither pair
        // is derived from the other.
        ViewMode.COMPACT -> 140.dp
        ViewMode.TV -> 200.dp
    }

    fun continueCardHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 80.dp
        ViewMode.TV -> 120.dp
    }

    // ── Focus Effects ─────────────────────────────────────────────────────────
    fun focusScale(mode: ViewMode): Float = when (mode) {
        // A multiplier, not a Dp: applied to a 140dp COMPACT card, 1.1f gives 154dp; applied to a
        // 180dp TV card, 1.15f gives 207dp.
        ViewMode.COMPACT -> 1.1f
        ViewMode.TV -> 1.15f
    }

    fun focusBorderWidth(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 3.dp
        ViewMode.TV -> 4.dp
    }

    fun focusGlowElevation(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    // ── Typography ────────────────────────────────────────────────────────────
    fun titleLarge(mode: ViewMode): TextUnit = when (mode) {
        // These are sp, so they follow the user's font-size setting, unlike the Dp sizes above; TV
        // raises titleLarge from 22 to 28sp.
        ViewMode.COMPACT -> 22.sp
        ViewMode.TV -> 28.sp
    }

    fun titleMedium(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 18.sp
        ViewMode.TV -> 22.sp
    }

    fun bodyLarge(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 16.sp
        ViewMode.TV -> 18.sp
    }

    fun bodyMedium(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 14.sp
        ViewMode.TV -> 16.sp
    }

    fun bodySmall(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 12.sp
        ViewMode.TV -> 14.sp
    }

    fun labelSmall(mode: ViewMode): TextUnit = when (mode) {
        // Grows from 11 to 14sp, which equals bodySmall on TV, so the two text sizes are the same
        // in that mode.
        ViewMode.COMPACT -> 11.sp
        ViewMode.TV -> 14.sp
    }

    // ── Pill / Chip ───────────────────────────────────────────────────────────
    fun pillPaddingHorizontal(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    fun pillPaddingVertical(mode: ViewMode): Dp = when (mode) {
        // Vertical padding is half the horizontal in both modes (6 against 12, 8 against 16).
        ViewMode.COMPACT -> 6.dp
        ViewMode.TV -> 8.dp
    }
}
