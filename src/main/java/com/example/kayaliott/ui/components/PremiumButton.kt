/*
 * Draws an icon-and-label button whose look follows focus. One interaction source is shared with
 * the Surface, which reports focus into it. The collected focus flag then drives an animated
 * scale, an animated container colour, the border and the drawing order. isPrimary picks the
 * palette: a primary button keeps a solid gold fill whether focused or not, while a secondary one
 * changes its fill on focus.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * PremiumButton - icon + label action button of the movie detail page
 *
 * - Primary (default): filled gold, for Play
 * - Secondary: translucent with a gold outline, for favourite / report
 * - D-pad focus: white border and scale 1.05
 */
@Composable
fun PremiumButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = true
) {
    // This source must be the one handed to Surface below; otherwise focus events go elsewhere and
    // isFocused stays false.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val goldColor = Color(0xFFD4AF37)

    // The same tween is used for growing and shrinking, so focus in and focus out take equal time.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.05f else 1f,
        animationSpec = tween(BrowserTheme.Animation.focusInDuration),
        label = "scale"
    )

    // Order matters: isPrimary is tested first, so a focused primary button stays full gold and
    // only secondary buttons tint on focus, going from 8% white to 25% gold.
    val containerColor by animateColorAsState(
        targetValue = when {
            isPrimary -> goldColor
            isFocused -> goldColor.copy(alpha = 0.25f)
            else -> Color.White.copy(alpha = 0.08f)
        },
        animationSpec = tween(BrowserTheme.Animation.focusInDuration),
        label = "container"
    )

    // Not animated, since it depends only on isPrimary, which focus does not change.
    val contentColor = if (isPrimary) Color(0xFF0A0A0A) else goldColor

    // zIndex lifts the focused button above its neighbours so the 1.05 scale is not drawn under
    // them.
    Surface(
        onClick = onClick,
        modifier = modifier
            .zIndex(if (isFocused) 1f else 0f)
            .scale(scale),
        shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius),
        color = containerColor,
        border = when {
            // Focus is tested first, so both kinds get the white ring when focused; an unfocused
            // primary has no border.
            isFocused -> BorderStroke(BrowserTheme.Dimens.focusRingWidth, Color.White)
            isPrimary -> null
            else -> BorderStroke(1.dp, goldColor.copy(alpha = 0.6f))
        },
        interactionSource = interactionSource
    ) {
        // spacedBy with CenterHorizontally keeps icon and label together in the middle when the
        // button is wider than they are.
        Row(
            modifier = Modifier.padding(
                horizontal = BrowserTheme.Dimens.spacing16,
                vertical = BrowserTheme.Dimens.spacing12
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.spacing8, Alignment.CenterHorizontally)
        ) {
            // contentDescription is null because the label text already says what the button does.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(BrowserTheme.Dimens.iconSizeMedium),
                tint = contentColor
            )
            Text(
                text = text,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
