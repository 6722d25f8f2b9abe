/*
 * Renders SideNavigationRail next to a NotificationSheet, with the read ids and the sheet's
 * visibility kept in local Compose state. The wiring matches how a real screen connects the two.
 * Clicking the rail's Notifications icon opens the sheet. The sheet's callbacks update the local
 * read set and also report the reads to NotificationService. The test checks that the badge, the
 * sheet's header and the service all agree after Mark all read.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.models.NotificationItem
import com.example.kayaliott.services.NotificationService
import com.example.kayaliott.ui.components.notifications.NotificationSheet
import com.example.kayaliott.ui.theme.Kayali_OTTTheme
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SideNavigationRailTest {
    @Test
    fun badgeCountsUnreadAndMarkAllReadClearsIt() = runComposeUiTest {
        val app = RuntimeEnvironment.getApplication()
        val service = NotificationService.getInstance(app)
        val notifications = listOf(
            NotificationItem(1, "info", "Welcome", "New channels added", null, 3),
            NotificationItem(2, "warning", "Maintenance", "Tonight at 2 AM", "Details", 9)
        )
        // Wired as CategoryBrowserScreen wires the rail and the sheet.
        setContent {
            // LocalContext is provided explicitly so any context lookup inside resolves to the
            // same Application the service was obtained from.
            CompositionLocalProvider(LocalContext provides app) {
                Kayali_OTTTheme {
                    // readIds drives both the badge count and the sheet's read marks; it starts
                    // empty, so both items begin unread.
                    var readIds by remember { mutableStateOf(emptySet<Int>()) }
                    var showSheet by remember { mutableStateOf(false) }
                    Row {
                        // unreadCount is recomputed on every recomposition as 2 items minus those
                        // in readIds: 2 at the start, 0 after Mark all read.
                        SideNavigationRail(
                            selectedTab = 0,
                            onTabSelected = {},
                            onSearchClick = {},
                            onLogout = {},
                            unreadCount = notifications.count { it.id !in readIds },
                            onNotificationClick = { showSheet = true }
                        )
                        if (showSheet) {
                            // onMarkAllRead replaces readIds with every id and passes the whole
                            // list to the service, while onItemRead adds a single id.
                            NotificationSheet(
                                notifications = notifications,
                                readIds = readIds,
                                onDismiss = { showSheet = false },
                                onMarkAllRead = {
                                    readIds = notifications.map { it.id }.toSet()
                                    service.markAllAsRead(notifications)
                                },
                                onItemRead = { n ->
                                    readIds = readIds + n.id
                                    service.markAsRead(n.id)
                                }
                            )
                        }
                    }
                }
            }
        }
        // The badge shows the count as plain text, so a node reading "2" stands for two unread
        // items.
        onNodeWithText("2").assertExists()
        onNodeWithContentDescription("Notifications").performClick()
        onNodeWithText("2 unread").assertExists()
        onNodeWithText("Mark all read").performClick()
        onNodeWithText("All read").assertExists()
        onNodeWithContentDescription("Close").performClick()
        // The "2" must be gone once readIds holds both ids and the rail has recomposed.
        onNodeWithText("2").assertDoesNotExist()
        // Checks the service as well, so that markAllAsRead must have recorded both ids and not
        // just the local UI state.
        assertTrue(service.isRead(1) && service.isRead(2))
    }
}
