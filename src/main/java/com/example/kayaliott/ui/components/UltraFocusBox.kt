package com.example.kayaliott.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * TV focus wrapper of the home glass cards.
 *
 * While focused it scales to [HomeDimensions.focusScale], casts a gold glow and draws a double
 * ring (black outside, white inside) that reads on light and dark artwork alike. A disabled box
 * takes neither focus nor clicks. [content] receives the focus flag.
 *
 * @param modifier Modifier for sizing/padding.
 * @param shape Shape of the clip, glow and ring (defaults to the view mode's card shape).
 * @param enabled Whether the box can be focused and clicked.
 * @param onClick Click callback.
 * @param content Box content that receives isFocused state.
 */
@Composable
fun UltraFocusBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(LocalViewMode.current)),
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val animDuration = 200

    val scale by animateFloatAsState(
        targetValue = if (isFocused) HomeDimensions.focusScale(viewMode) else 1f,
        animationSpec = tween(animDuration),
        label = "scale"
    )

    val glow by animateDpAsState(
        targetValue = if (isFocused) HomeDimensions.focusGlowElevation(viewMode) else 0.dp,
        animationSpec = tween(animDuration),
        label = "glow"
    )

    // The ring is two insets of the box's own edge: the outer band is black, the inner band
    // white, each focusBorderWidth wide. Drawing inside the bounds keeps the layout unchanged.
    val ringWidth = HomeDimensions.focusBorderWidth(viewMode)

    Box(
        modifier = modifier
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .shadow(glow, shape, ambientColor = HomeColors.focusGlow, spotColor = HomeColors.focusGlow)
            .clip(shape)
            .then(
                if (enabled) {
                    Modifier
                        .focusable(interactionSource = interactionSource)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                        )
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content(isFocused)

        if (isFocused) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(ringWidth * 2, HomeColors.focusBorderInner, shape)
                    .border(ringWidth, HomeColors.focusBorderOuter, shape)
            )
        }
    }
}
