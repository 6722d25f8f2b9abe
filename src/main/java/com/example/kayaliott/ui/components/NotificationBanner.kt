/*
 * Draws notification UI tinted by priority: an animated, full-width banner and a smaller
 * icon-and-text line. Both map NotificationPriority to a HomeColors color and an Info,
 * Notifications or Warning icon. Sizes come from HomeDimensions functions keyed on the view mode
 * read from LocalViewMode. The banner's visibility follows only the caller's visible flag.
 * Pressing close calls onDismiss but does not hide anything itself, so the caller must set visible
 * to false to run the exit animation.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * بانر الإشعارات
 * يدعم ثلاث مستويات أولوية: عاجل، مهم، عادي
 */
@Composable
fun NotificationBanner(
    notification: AppNotification,
    visible: Boolean,
    onDismiss: () -> Unit,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Every size below is computed from this mode, so the banner recomposes with new dimensions
    // when the provided mode changes.
    val viewMode = LocalViewMode.current
    
    // تحديد اللون والأيقونة حسب الأولوية
    val (backgroundColor, borderColor, iconColor) = when (notification.priority) {
        // One base color is used at three strengths: a 15% alpha fill, a 50% alpha border and a
        // fully opaque icon. Each priority follows the same pattern, so only the base color
        // differs.
        NotificationPriority.NORMAL -> Triple(
            HomeColors.notificationNormal.copy(alpha = 0.15f),
            HomeColors.notificationNormal.copy(alpha = 0.5f),
            HomeColors.notificationNormal
        )
        NotificationPriority.IMPORTANT -> Triple(
            HomeColors.notificationImportant.copy(alpha = 0.15f),
            HomeColors.notificationImportant.copy(alpha = 0.5f),
            HomeColors.notificationImportant
        )
        NotificationPriority.URGENT -> Triple(
            HomeColors.notificationUrgent.copy(alpha = 0.15f),
            HomeColors.notificationUrgent.copy(alpha = 0.5f),
            HomeColors.notificationUrgent
        )
    }
    
    // This mapping repeats the one in NotificationText, so a change to one should be made to both.
    val icon = when (notification.priority) {
        NotificationPriority.NORMAL -> Icons.Default.Info
        NotificationPriority.IMPORTANT -> Icons.Default.Notifications
        NotificationPriority.URGENT -> Icons.Default.Warning
    }
    
    // The offset lambdas receive the banner's measured height, so a 64 px tall banner enters at y
    // = -64 and slides to 0, then leaves the same way while fading. The caller's modifier goes on
    // this animated container, not on the Row.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
    ) {
        // Modifier order matters here. Clip comes before background so the fill follows the
        // rounded corners. The border reuses the same radius, and its gradient runs from 0.5 alpha
        // to an absolute 0.3 alpha, since copy sets alpha rather than multiplying it. Clickable
        // sits before padding, so the whole padded area responds, and it is disabled when onAction
        // is null. The message's weight(1f) keeps the close button at the end, and the icon's
        // description is the enum name, for example URGENT.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode)))
                .background(backgroundColor)
                .border(
                    width = 1.dp,
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            borderColor,
                            borderColor.copy(alpha = 0.3f)
                        )
                    ),
                    shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))
                )
                .clickable(
                    enabled = onAction != null,
                    onClick = { onAction?.invoke() }
                )
                .padding(
                    horizontal = HomeDimensions.screenPadding(viewMode) / 2,
                    vertical = HomeDimensions.pillPaddingVertical(viewMode) + 4.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // الأيقونة
            Icon(
                imageVector = icon,
                contentDescription = notification.priority.name,
                tint = iconColor,
                modifier = Modifier.size(HomeDimensions.iconMedium(viewMode))
            )
            
            // الرسالة
            Text(
                text = notification.message,
                color = HomeColors.textPrimary,
                fontSize = HomeDimensions.bodyMedium(viewMode),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            
            // زر الرفض
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .size(HomeDimensions.iconMedium(viewMode) + 8.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.1f))
            ) {
                // This small icon sits in a button sized iconMedium plus 8 dp, on a faint white
                // circle, which leaves a margin around it as a touch target.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "إغلاق",
                    tint = HomeColors.textSecondary,
                    modifier = Modifier.size(HomeDimensions.iconSmall(viewMode))
                )
            }
        }
    }
}

/**
 * مكون نص الإشعار البسيط (بديل أخف)
 */
@Composable
fun NotificationText(
    message: String,
    priority: NotificationPriority = NotificationPriority.NORMAL,
    modifier: Modifier = Modifier
) {
    // This is a lighter variant with no animation, background, border, click or dismiss handling.
    // Its priority defaults to NORMAL.
    val viewMode = LocalViewMode.current
    
    // Unlike the banner, the full-strength color is used for both the icon and the text.
    val color = when (priority) {
        NotificationPriority.NORMAL -> HomeColors.notificationNormal
        NotificationPriority.IMPORTANT -> HomeColors.notificationImportant
        NotificationPriority.URGENT -> HomeColors.notificationUrgent
    }
    
    val icon = when (priority) {
        NotificationPriority.NORMAL -> Icons.Default.Info
        NotificationPriority.IMPORTANT -> Icons.Default.Notifications
        NotificationPriority.URGENT -> Icons.Default.Warning
    }
    
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null description marks the icon as decorative, so accessibility services read only the
        // message.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(HomeDimensions.iconSmall(viewMode))
        )
        
        // The text has no maxLines or weight, so long messages wrap freely and can push the Row
        // wider than the caller's modifier allows.
        Text(
            text = message,
            color = color,
            fontSize = HomeDimensions.bodyMedium(viewMode),
            fontWeight = FontWeight.Medium
        )
    }
}
