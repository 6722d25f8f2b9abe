/*
 * Renders a subscription's remaining days as small Compose badges. The badges read their sizes
 * from `HomeDimensions` using the current `LocalViewMode`, and their colours from `HomeColors`
 * keyed by `daysRemaining`. Counts of zero or below are treated as expired, 1 to 7 as a warning
 * range, and anything higher as active. `UserStatusPill` builds the same rounded row as
 * `SubscriptionPill`, adds the username, and ends with a `SubscriptionIndicator`, so one day count
 * drives every part.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * A rounded pill component showing subscription days remaining.
 * Responsive to ViewMode.
 *
 * @param daysRemaining Number of days left in subscription
 * @param modifier Modifier for the pill container
 * @param showIcon Whether to show the status icon
 */
@Composable
fun SubscriptionPill(
    daysRemaining: Int,
    modifier: Modifier = Modifier,
    showIcon: Boolean = true
) {
    // Read once and passed to every `HomeDimensions` call, so padding, icon size and font size all
    // follow the same mode within one composition.
    val viewMode = LocalViewMode.current

    // Animate colors based on status
    val backgroundColor by animateColorAsState(
        targetValue = HomeColors.subscriptionPillBg(daysRemaining),
        label = "bgColor"
    )
    // Each colour animates separately toward whatever `HomeColors` returns for the current count,
    // so a change such as 8 to 7 days fades instead of switching instantly; the labels only name
    // the animations.
    val borderColor by animateColorAsState(
        targetValue = HomeColors.subscriptionPillBorder(daysRemaining),
        label = "borderColor"
    )
    val textColor by animateColorAsState(
        targetValue = HomeColors.subscriptionPillText(daysRemaining),
        label = "textColor"
    )

    // Status icon based on days remaining
    val icon = when {
        // Negative counts fall into this branch too, so -3 and 0 both get Warning, 5 also gets
        // Warning from the next branch, and only 8 or more gets CheckCircle.
        daysRemaining <= 0 -> Icons.Default.Warning
        daysRemaining <= 7 -> Icons.Default.Warning
        else -> Icons.Default.CheckCircle
    }

    // Status text
    val statusText = when {
        // Zero and negative counts show "Expired". Every positive count uses the same "N days"
        // format, e.g. 7 gives "7 days" and 30 gives "30 days".
        daysRemaining <= 0 -> "Expired"
        daysRemaining <= 7 -> "$daysRemaining days"
        else -> "$daysRemaining days"
    }

    // `clip` comes before `background` so the fill is cut to the pill shape. The border reuses the
    // 50 percent shape so its outline matches the clipped edge. `padding` is applied last, so it
    // sits inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50)) // Fully rounded corners
            .background(backgroundColor)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(50)
            )
            .padding(
                horizontal = HomeDimensions.pillPaddingHorizontal(viewMode),
                vertical = HomeDimensions.pillPaddingVertical(viewMode)
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When shown, the icon is tinted with the same animated `textColor` as the label, so both
        // change colour together.
        if (showIcon) {
            Icon(
                imageVector = icon,
                contentDescription = "Status",
                modifier = Modifier.size(HomeDimensions.iconSmall(viewMode)),
                tint = textColor
            )
        }

        Text(
            text = statusText,
            color = textColor,
            fontSize = HomeDimensions.bodyMedium(viewMode),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Small subscription indicator for compact display.
 *
 * @param daysRemaining Number of days left in subscription
 * @param modifier Modifier for the indicator
 */
@Composable
fun SubscriptionIndicator(
    daysRemaining: Int,
    modifier: Modifier = Modifier
) {
    val viewMode = LocalViewMode.current

    val icon = when {
        daysRemaining <= 0 -> Icons.Default.Warning
        daysRemaining <= 7 -> Icons.Default.Warning
        else -> Icons.Default.CheckCircle
    }

    // Unlike the pill, this indicator uses fixed status colours with no animation, chosen with the
    // same 0 and 7 day thresholds.
    val color = when {
        daysRemaining <= 0 -> HomeColors.statusExpired
        daysRemaining <= 7 -> HomeColors.statusWarning
        else -> HomeColors.statusActive
    }

    Icon(
        imageVector = icon,
        contentDescription = when {
            // The description changes with the status bucket, e.g. 3 gives "3 days remaining" and
            // 10 gives "Subscription active".
            daysRemaining <= 0 -> "Subscription expired"
            daysRemaining <= 7 -> "$daysRemaining days remaining"
            else -> "Subscription active"
        },
        modifier = modifier.size(HomeDimensions.iconSmall(viewMode)),
        tint = color
    )
}

/**
 * User status pill showing both user icon and subscription status.
 *
 * @param username Username to display
 * @param daysRemaining Days until subscription expires
 * @param modifier Modifier for the container
 */
@Composable
fun UserStatusPill(
    username: String,
    daysRemaining: Int,
    modifier: Modifier = Modifier
) {
    val viewMode = LocalViewMode.current

    // Background and border animate exactly as in `SubscriptionPill`. The status text colour is
    // animated further down, inside the `Row` content.
    val backgroundColor by animateColorAsState(
        targetValue = HomeColors.subscriptionPillBg(daysRemaining),
        label = "bgColor"
    )
    val borderColor by animateColorAsState(
        targetValue = HomeColors.subscriptionPillBorder(daysRemaining),
        label = "borderColor"
    )

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(backgroundColor)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(50)
            )
            .padding(
                horizontal = HomeDimensions.pillPaddingHorizontal(viewMode),
                vertical = HomeDimensions.pillPaddingVertical(viewMode)
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Username
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "User",
            modifier = Modifier.size(HomeDimensions.iconSmall(viewMode)),
            tint = HomeColors.textPrimary
        )

        // The username and its CheckCircle icon always use fixed primary colours, whatever the day
        // count.
        Text(
            text = username,
            color = HomeColors.textPrimary,
            fontSize = HomeDimensions.bodyMedium(viewMode),
            fontWeight = FontWeight.Medium
        )

        // Divider
        Text(
            text = "|",
            color = HomeColors.textMuted,
            fontSize = HomeDimensions.bodyMedium(viewMode)
        )

        // Subscription status
        val statusColor by animateColorAsState(
            targetValue = HomeColors.subscriptionPillText(daysRemaining),
            label = "statusColor"
        )

        // Unlike `SubscriptionPill`, this text has a singular case: 1 gives "1 day", 2 gives "2
        // days", and 0 or less gives "Expired".
        Text(
            text = when {
                daysRemaining <= 0 -> "Expired"
                daysRemaining == 1 -> "1 day"
                else -> "$daysRemaining days"
            },
            color = statusColor,
            fontSize = HomeDimensions.bodyMedium(viewMode),
            fontWeight = FontWeight.SemiBold
        )

        // The indicator is nested at the end of the row and reads `LocalViewMode` itself, so its
        // size matches the rest of the pill without being passed a mode.
        SubscriptionIndicator(daysRemaining = daysRemaining)
    }
}
