package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * One tab of the home screen: its index in CategoryBrowserScreen's `selectedTab`, label and icon.
 */
private data class RailTab(val index: Int, val label: String, val icon: ImageVector)

/**
 * The home tabs, in the indices CategoryBrowserScreenContent draws: 0 welcome, 1 favorites,
 * 2 live TV, 3 movie shorts, 4 series, 5 network stats, 6 about, 7 version check.
 */
private val railTabs = listOf(
    RailTab(0, "Home", Icons.Default.Home),
    RailTab(1, "Favorites", Icons.Default.Favorite),
    RailTab(2, "Live TV", Icons.Default.PlayArrow),
    RailTab(3, "Movies", Icons.Default.Star),
    RailTab(4, "Series", Icons.AutoMirrored.Filled.List),
    RailTab(5, "Network", Icons.Default.Build),
    RailTab(6, "About", Icons.Default.Info),
    RailTab(7, "Updates", Icons.Default.Refresh)
)

/**
 * SideNavigationRail - the home screen's left rail for TV and wide screens
 *
 * - Search at the top, then one TvNavItem per tab (the selected one stays expanded)
 * - Notifications bell with a badge of unread notifications (hidden at 0, "9+" above 9)
 * - Logout pinned at the bottom
 * - Viewing-distance aware, like TvNavItem
 */
@Composable
fun SideNavigationRail(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    onSearchClick: () -> Unit,
    onLogout: () -> Unit,
    unreadCount: Int = 0,
    onNotificationClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val viewMode = LocalViewMode.current

    // The tab list scrolls on short screens, while logout stays visible below it.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(HomeColors.backgroundDark)
            .padding(
                horizontal = HomeDimensions.itemSpacing(viewMode) / 2,
                vertical = HomeDimensions.itemSpacing(viewMode)
            ),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode) / 2),
            horizontalAlignment = Alignment.Start
        ) {
            TvNavItem(
                icon = Icons.Default.Search,
                label = "Search",
                isSelected = false,
                onClick = onSearchClick
            )

            railTabs.forEach { tab ->
                TvNavItem(
                    icon = tab.icon,
                    label = tab.label,
                    isSelected = tab.index == selectedTab,
                    onClick = { onTabSelected(tab.index) }
                )
            }

            // The badge is drawn over the bell's top-end corner, above the item's own zIndex.
            Box {
                TvNavItem(
                    icon = Icons.Default.Notifications,
                    label = "Notifications",
                    isSelected = false,
                    onClick = onNotificationClick
                )
                if (unreadCount > 0) {
                    Text(
                        text = if (unreadCount > 9) "9+" else unreadCount.toString(),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .zIndex(20f)
                            .background(HomeColors.notificationUrgent, CircleShape)
                            .defaultMinSize(minWidth = 18.dp)
                            .padding(horizontal = 4.dp),
                        color = HomeColors.textPrimary,
                        fontSize = HomeDimensions.labelSmall(viewMode),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        TvNavItem(
            icon = Icons.AutoMirrored.Filled.ExitToApp,
            label = "Logout",
            isSelected = false,
            onClick = onLogout
        )
    }
}
