package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * Basic glass/glassmorphism card background.
 *
 * @param modifier Modifier for sizing/padding.
 * @param shape Card shape (optional, uses view mode shape if null).
 * @param backgroundColor Background color.
 * @param borderGradient Border gradient.
 * @param borderWidth Border width.
 * @param content Card content.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    backgroundColor: Color = HomeColors.cardGlass,
    borderGradient: Brush = HomeColors.glassBorderGradient,
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // Reading LocalViewMode here means a view-mode change recomposes the card with the new radius.
    val viewMode = LocalViewMode.current
    // A caller-supplied shape wins outright; only when it is null does the corner radius follow
    // the current view mode.
    val effectiveShape = shape ?: RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // Clip comes first so the background fills only the rounded shape and child content is trimmed
    // at the corners. The border then draws on top, using the same shape so its stroke follows
    // those corners.
    Box(
        modifier = modifier
            .clip(effectiveShape)
            .background(backgroundColor)
            .border(borderWidth, borderGradient, effectiveShape),
        content = content,
        contentAlignment = Alignment.TopStart
    )
}

/**
 * Gradient glass card.
 *
 * @param modifier Modifier for sizing/padding.
 * @param gradientColors Colors for the gradient.
 * @param shape Card shape (optional, uses view mode shape if null).
 * @param borderWidth Border width.
 * @param content Card content.
 */
@Composable
fun GradientGlassCard(
    modifier: Modifier = Modifier,
    gradientColors: List<Color>,
    shape: Shape? = null,
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val viewMode = LocalViewMode.current
    val effectiveShape = shape ?: RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // This clip-then-background order matches GlassCard. Brush.linearGradient with no offsets runs
    // from the top-left to the bottom-right corner.
    Box(
        modifier = modifier
            .clip(effectiveShape)
            .background(Brush.linearGradient(gradientColors))
            .border(
                width = borderWidth,
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.4f),
                        Color.White.copy(alpha = 0.1f),
                        Color.Transparent
                    )
                ),
                shape = effectiveShape
            ),
        content = content,
        contentAlignment = Alignment.TopStart
    )
}

/**
 * Quick access card with gradient background.
 *
 * @param modifier Modifier for sizing/padding.
 * @param gradientColors Colors for the gradient background.
 * @param enabled Whether the card is enabled; a disabled card gets a gray background.
 * @param onClick Click callback.
 * @param content Card content that receives isFocused state.
 */
@Composable
fun QuickAccessGlassCard(
    modifier: Modifier = Modifier,
    gradientColors: List<Color>,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    // This card takes no shape parameter; its corners always follow the view mode.
    val shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // The focus flag from UltraFocusBox is passed through to content, so callers can restyle on
    // focus.
    UltraFocusBox(
        modifier = modifier,
        shape = shape,
        enabled = enabled,
        onClick = onClick
    ) { isFocused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (enabled) {
                        // Compose gradients need at least two colors when no stops are given, so
                        // gradientColors should hold two or more entries.
                        Brush.linearGradient(gradientColors)
                    } else {
                        // A disabled card ignores gradientColors entirely and shows this fixed
                        // translucent gray, fading from 50% to 30% alpha.
                        Brush.linearGradient(
                            listOf(
                                Color.Gray.copy(alpha = 0.5f),
                                Color.Gray.copy(alpha = 0.3f)
                            )
                        )
                    }
                ),
            content = { content(isFocused) },
            contentAlignment = Alignment.TopStart
        )
    }
}

/**
 * Notification card with dynamic accent color.
 *
 * @param modifier Modifier for sizing/padding.
 * @param accentColor Color for the accent border/background.
 * @param content Card content.
 */
@Composable
fun NotificationGlassCard(
    modifier: Modifier = Modifier,
    accentColor: Color = HomeColors.notificationNormal,
    content: @Composable BoxScope.() -> Unit
) {
    val viewMode = LocalViewMode.current
    val shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // The fill is a 10% tint of the accent color. The fixed 1dp border fades from 60% alpha at the
    // start edge to 20% at the end.
    Box(
        modifier = modifier
            .clip(shape)
            .background(accentColor.copy(alpha = 0.1f))
            .border(
                1.dp,
                Brush.horizontalGradient(
                    listOf(accentColor.copy(alpha = 0.6f), accentColor.copy(alpha = 0.2f))
                ),
                shape
            ),
        content = content,
        contentAlignment = Alignment.TopStart
    )
}

/**
 * Featured content card.
 *
 * @param modifier Modifier for sizing/padding.
 * @param onClick Click callback.
 * @param content Card content that receives isFocused state.
 */
@Composable
fun FeaturedGlassCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    val shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // The inner Box clips again to the same shape, so content drawn edge to edge gets rounded
    // corners.
    UltraFocusBox(
        modifier = modifier,
        shape = shape,
        onClick = onClick
    ) { isFocused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape),
            content = { content(isFocused) },
            contentAlignment = Alignment.TopStart
        )
    }
}

/**
 * Continue watching card with a dark gradient overlay at the bottom.
 *
 * @param modifier Modifier for sizing/padding.
 * @param progress Watch progress (currently not drawn).
 * @param onClick Click callback.
 * @param content Card content that receives isFocused state.
 */
@Composable
fun ContinueWatchingCard(
    modifier: Modifier = Modifier,
    progress: Float,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    val shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    UltraFocusBox(
        modifier = modifier,
        shape = shape,
        onClick = onClick
    ) { isFocused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape),
            content = {
                content(isFocused)

                // Gradient overlay at bottom
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(4.dp)
                ) {
                    // Declared after content, so this overlay draws on top of it. With startY at 0
                    // the fade spans the full height of the 4dp-inset area, from clear at the top
                    // to 70% black at the bottom.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxSize()
                            .padding(top = 0.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                                    startY = 0f
                                )
                            )
                    )
                }
            },
            contentAlignment = Alignment.TopStart
        )
    }
}
