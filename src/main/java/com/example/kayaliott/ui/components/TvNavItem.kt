/*
 * Draws a pill-shaped, focusable navigation button for remote or D-pad input, in two variants: one
 * whose label slides in only while the item is focused or selected, and one whose label always
 * shows. Both read the view mode from a composition local and use it to size padding, icon and
 * text. Focus is tracked through one interaction source shared by focusable and clickable, so a
 * single isFocused flag drives every animated property. For colors, focus outranks selection,
 * except for the background, where selection wins.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

// HomeColors, HomeDimensions, LocalViewMode are in com.example.kayaliott.ui.theme package

/**
 * TvNavItem - Navigation item with focus-reveal animation
 * 
 * Features:
 * - Shows icon only when neither focused nor selected
 * - Expands to show icon + label when focused or selected
 * - Gold focus border
 * - Scale animation on focus
 * - Viewing-distance aware
 */
@Composable
fun TvNavItem(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val viewMode = LocalViewMode.current
    // remember keeps the same interaction source across recompositions; a fresh one on each
    // recomposition would lose the collected focus state.
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true when focusable emits a focus interaction into the shared source, and each
    // change recomposes this item and retargets every animation below.
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // Should show label if focused or selected
    val showLabel = isFocused || isSelected
    
    // Every tween here uses 200 ms, including the label's expand and shrink, so all transitions
    // start and finish together.
    val animDuration = 200
    
    val backgroundColor by animateColorAsState(
        targetValue = when {
            // Selection is checked first, so an item that is both selected and focused gets the
            // purple background at 30% alpha, not the gold one.
            isSelected -> HomeColors.accentPurple.copy(alpha = 0.3f)
            isFocused -> HomeColors.focusGold.copy(alpha = 0.2f)
            else -> Color.Transparent
        },
        animationSpec = tween(animDuration),
        label = "bgColor"
    )
    
    // The border appears only on focus, so a selected but unfocused item has no border at all.
    val borderWidth by animateDpAsState(
        targetValue = if (isFocused) 3.dp else 0.dp,
        animationSpec = tween(animDuration),
        label = "border"
    )
    
    val borderColor by animateColorAsState(
        targetValue = if (isFocused) HomeColors.focusGold else Color.Transparent,
        animationSpec = tween(animDuration),
        label = "borderColor"
    )
    
    // A focused item grows by 10% (1.1f). The scale is applied only when drawing, so it does not
    // push neighbours aside; zIndex lifts the focused item above them.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.1f else 1f,
        animationSpec = tween(animDuration),
        label = "scale"
    )
    
    // Color based on state
    val iconTint by animateColorAsState(
        targetValue = when {
            // Here focus wins over selection, so a focused selected item shows a gold icon over a
            // purple-tinted background.
            isFocused -> HomeColors.focusGold
            isSelected -> HomeColors.accentPurple
            else -> HomeColors.textPrimary
        },
        animationSpec = tween(animDuration),
        label = "iconTint"
    )
    
    val textColor by animateColorAsState(
        targetValue = when {
            isFocused -> HomeColors.focusGold
            isSelected -> HomeColors.accentPurple
            else -> HomeColors.textPrimary
        },
        animationSpec = tween(animDuration),
        label = "textColor"
    )
    
    // zIndex and scale come first, so the border and background scale with the pill. indication =
    // null removes the ripple, leaving the animations as the only feedback. RoundedCornerShape(50)
    // means 50 percent corners, which gives a full pill.
    Surface(
        modifier = modifier
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .border(borderWidth, borderColor, RoundedCornerShape(50)),
        shape = RoundedCornerShape(50),
        color = backgroundColor
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = HomeDimensions.navItemPadding(viewMode),
                vertical = HomeDimensions.pillPaddingVertical(viewMode)
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // contentDescription is always the label, so accessibility still gets the text while
            // the visible label is collapsed.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(HomeDimensions.navIconSize(viewMode)),
                tint = iconTint
            )
            
            // Expandable label
            AnimatedVisibility(
                visible = showLabel,
                enter = expandHorizontally(animationSpec = tween(animDuration)),
                exit = shrinkHorizontally(animationSpec = tween(animDuration))
            ) {
                // AnimatedVisibility removes the Text from layout when hidden, so the Row and the
                // pill shrink to the icon alone. Arrangement.Center adds no gap, so the label sits
                // directly against the icon.
                Text(
                    text = label,
                    color = textColor,
                    fontSize = HomeDimensions.bodyMedium(viewMode),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * TvNavItem always showing label - for cases where we always want text
 */
@Composable
fun TvNavItemAlwaysLabel(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Same state wiring as TvNavItem, but no animationSpec is passed, so each animation uses
    // Compose's default spec instead of the 200 ms tween.
    val viewMode = LocalViewMode.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // Same background priority as TvNavItem: selected purple beats focused gold.
    val backgroundColor by animateColorAsState(
        targetValue = when {
            isSelected -> HomeColors.accentPurple.copy(alpha = 0.3f)
            isFocused -> HomeColors.focusGold.copy(alpha = 0.2f)
            else -> Color.Transparent
        },
        label = "bgColor"
    )
    
    // The border color is not animated separately; it is derived from this width at the border
    // modifier.
    val borderWidth by animateDpAsState(
        targetValue = if (isFocused) 3.dp else 0.dp,
        label = "border"
    )
    
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.1f else 1f,
        label = "scale"
    )
    
    // One animated color serves both icon and text. In TvNavItem these are two animations with
    // identical targets.
    val contentColor by animateColorAsState(
        targetValue = when {
            isFocused -> HomeColors.focusGold
            isSelected -> HomeColors.accentPurple
            else -> HomeColors.textPrimary
        },
        label = "contentColor"
    )
    
    Surface(
        modifier = modifier
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            // A zero width would still draw a one-pixel hairline, so the border is transparent once it has shrunk away.
            .border(borderWidth, if (borderWidth > 0.dp) HomeColors.focusGold else Color.Transparent, RoundedCornerShape(50)),
        shape = RoundedCornerShape(50),
        color = backgroundColor
    ) {
        // The 8.dp gap between icon and text is fixed and does not scale with viewMode, unlike the
        // padding and sizes.
        Row(
            modifier = Modifier.padding(
                horizontal = HomeDimensions.navItemPadding(viewMode),
                vertical = HomeDimensions.pillPaddingVertical(viewMode)
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(HomeDimensions.navIconSize(viewMode)),
                tint = contentColor
            )
            

    // The label is always composed, so the pill keeps a constant width; focus changes only colors,
    // border and scale.
    Text(
        text = label,
        color = contentColor,
        fontSize = HomeDimensions.bodyMedium(viewMode),
        fontWeight = FontWeight.Medium
    )

        }
    }
}
