/*
 * Renders the notification list as a full-width dialog anchored to the bottom of the screen, with
 * a header of counts and actions above one row per notification. Read state is not stored here:
 * the caller supplies readIds and receives onItemRead and onMarkAllRead, so rows and the unread
 * count change only when the caller passes back an updated set. NotificationSheet counts unread
 * items once per composition and gives each row only its own isRead flag; NotificationRow derives
 * its colours, icon and focus styling from the item.
 */
package com.example.kayaliott.ui.components.notifications

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.kayaliott.models.NotificationItem
import com.example.kayaliott.models.NotificationType
import com.example.kayaliott.models.PriorityLevel
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * Notification sheet - the list behind the rail's bell
 *
 * - Rises from the bottom over the home screen; Back or the close button dismisses it
 * - A notification is unread while its id is not in [readIds]: bold title and a dot
 * - Priority colours the item (HIGH urgent, MEDIUM important, LOW normal), the type picks the icon
 * - Selecting an item marks it read; "Mark all read" marks the whole list
 */
@Composable
fun NotificationSheet(
    notifications: List<NotificationItem>,
    readIds: Set<Int>,
    onDismiss: () -> Unit,
    onMarkAllRead: () -> Unit,
    onItemRead: (NotificationItem) -> Unit
) {
    val viewMode = LocalViewMode.current
    // Unread items are counted by id. For ids [1, 2, 3] with readIds {2, 9}, unread is 2; ids in
    // readIds that match no item are ignored.
    val unread = notifications.count { it.id !in readIds }

    // usePlatformDefaultWidth = false lets the content span the whole window width instead of the
    // platform's narrower dialog width. Back still reaches onDismiss through onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The Box fills the dialog and aligns the sheet to BottomCenter, so the sheet sits on the
        // bottom edge.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The sheet takes 70% of the available height and rounds only its top corners, at
            // twice the card radius of the current view mode.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.7f),
                shape = RoundedCornerShape(
                    topStart = HomeDimensions.cardCornerRadius(viewMode) * 2,
                    topEnd = HomeDimensions.cardCornerRadius(viewMode) * 2
                ),
                color = HomeColors.notificationBg
            ) {
                // Padding is half of screenPadding and the gap between header and body is
                // itemSpacing, so both scale with viewMode.
                Column(
                    modifier = Modifier.padding(HomeDimensions.screenPadding(viewMode) / 2),
                    verticalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode))
                ) {
                    // Header: title, unread count, mark all read, close
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = null,
                            tint = HomeColors.focusGold,
                            modifier = Modifier.size(HomeDimensions.iconMedium(viewMode))
                        )
                        Text(
                            text = "Notifications",
                            color = HomeColors.textPrimary,
                            fontSize = HomeDimensions.titleMedium(viewMode),
                            fontWeight = FontWeight.Bold
                        )
                        // With weight 1f this label takes the spare width and pushes both buttons
                        // to the end of the row. It reads, for example, "3 unread", or "All read"
                        // when unread is 0.
                        Text(
                            text = if (unread > 0) "$unread unread" else "All read",
                            color = HomeColors.textSecondary,
                            fontSize = HomeDimensions.bodySmall(viewMode),
                            modifier = Modifier.weight(1f)
                        )
                        // Disabled while nothing is unread, so onMarkAllRead cannot fire on an
                        // all-read list. The text colour below is set explicitly, so it has to be
                        // switched by hand to match the disabled state.
                        TextButton(
                            onClick = onMarkAllRead,
                            enabled = unread > 0
                        ) {
                            Text(
                                text = "Mark all read",
                                color = if (unread > 0) HomeColors.focusGold else HomeColors.textDisabled,
                                fontSize = HomeDimensions.bodyMedium(viewMode)
                            )
                        }
                        // The close button uses the same onDismiss as Back, so both ways out go
                        // through the caller.
                        IconButton(onClick = onDismiss) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close",
                                tint = HomeColors.textSecondary
                            )
                        }
                    }

                    // An empty list shows a centred placeholder instead of the LazyColumn. The
                    // header still renders, reading "All read" with a disabled mark-all button,
                    // because unread is 0.
                    if (notifications.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "No notifications",
                                color = HomeColors.textMuted,
                                fontSize = HomeDimensions.bodyLarge(viewMode)
                            )
                        }
                    } else {
                        // Only the list scrolls; the header stays fixed above it.
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode) / 2)
                        ) {
                            // Rows are keyed by notification id, so a row keeps its state when the
                            // list reorders. LazyColumn requires unique keys and throws if two
                            // items share an id. onItemRead fires on every click, whether or not
                            // the item is already read.
                            items(notifications, key = { it.id }) { item ->
                                NotificationRow(
                                    item = item,
                                    isRead = item.id in readIds,
                                    onClick = { onItemRead(item) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One notification: type icon, title, message and optional action text, tinted by priority,
 * with a gold border while focused.
 */
@Composable
private fun NotificationRow(
    item: NotificationItem,
    isRead: Boolean,
    onClick: () -> Unit
) {
    val viewMode = LocalViewMode.current
    // The row creates its own interaction source and hands it to the Surface, so the focus state
    // read here is the one the clickable Surface reports when the D-pad lands on it.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Used as a value with no else branch, this when has to cover every PriorityLevel, so adding a
    // level stops it compiling until that level gets a colour.
    val accent = when (item.getPriorityLevel()) {
        PriorityLevel.HIGH -> HomeColors.notificationUrgent
        PriorityLevel.MEDIUM -> HomeColors.notificationImportant
        PriorityLevel.LOW -> HomeColors.notificationNormal
    }
    // WARNING and ERROR share the warning icon; they differ only in the content description, which
    // uses the enum name.
    val icon = when (item.getNotificationType()) {
        NotificationType.INFO -> Icons.Default.Info
        NotificationType.WARNING, NotificationType.ERROR -> Icons.Default.Warning
    }
    val shape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // Unread rows get a 12% wash of the priority colour, and read rows the neutral glass card
    // colour. Focus adds a 2dp gold border whatever the read state.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = if (isRead) HomeColors.cardGlass else accent.copy(alpha = 0.12f),
        border = if (isFocused) BorderStroke(2.dp, HomeColors.focusGold) else null,
        interactionSource = interactionSource
    ) {
        Row(
            modifier = Modifier.padding(HomeDimensions.cardPadding(viewMode)),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = item.getNotificationType().name,
                tint = accent,
                modifier = Modifier.size(HomeDimensions.iconMedium(viewMode))
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The title stays on one line with an ellipsis. Focus turns it gold, and it is
                // bold while unread.
                Text(
                    text = item.title,
                    color = if (isFocused) HomeColors.focusGold else HomeColors.textPrimary,
                    fontSize = HomeDimensions.bodyLarge(viewMode),
                    fontWeight = if (isRead) FontWeight.Normal else FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The message has no line limit, so a long message makes the row taller.
                Text(
                    text = item.message,
                    color = if (isRead) HomeColors.textMuted else HomeColors.textSecondary,
                    fontSize = HomeDimensions.bodyMedium(viewMode)
                )
                // The action text is drawn only when present and is not clickable on its own; only
                // the whole row responds to a click.
                item.action?.let { action ->
                    Text(
                        text = action,
                        color = accent,
                        fontSize = HomeDimensions.bodySmall(viewMode),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // Unread dot
            if (!isRead) {
                // The 10dp dot, offset 6dp from the top, uses the priority colour, so it shows
                // urgency as well as unread state.
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .size(10.dp)
                        .background(accent, CircleShape)
                )
            }
        }
    }
}
