/*
 * Builds the bottom navigation area: an optional mini player stacked over a fixed row of tab
 * buttons. Tab presses report their index through onTabSelected, while the highlight comes only
 * from selectedTab, so it moves only after the caller passes the new index back in. The mini
 * player is given the shared GlobalPlayerManager.player rather than a player passed in as a
 * parameter.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * Bottom bar of SplitPanelBrowserBottomNavContent: the mini player (while [miniPlayerState] is
 * set) above a 96dp row of home tabs, in CategoryBrowserScreen's tab indices (0 home, 2 live TV,
 * 3 movies, 4 series), then search and logout when given.
 */
@Composable
fun VipBottomNav(
    miniPlayerState: MiniPlayerState?,
    onMiniPlayerExpand: (() -> Unit)?,
    onMiniPlayerClose: (() -> Unit)?,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    onSearchClick: (() -> Unit)?,
    onLogout: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The expand and close callbacks are nullable, and wrapping them in lambdas with
        // ?.invoke() always hands the bar non-null handlers; a null callback turns the tap into a
        // no-op.
        AnimatedMiniPlayerBar(
            state = miniPlayerState,
            player = GlobalPlayerManager.player,
            onExpand = { onMiniPlayerExpand?.invoke() },
            onClose = { onMiniPlayerClose?.invoke() }
        )
        // The row's height is fixed at 96dp, and SpaceEvenly spreads however many buttons are
        // present across the full width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .background(BrowserTheme.Colors.surface),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Indices 1 and 5 to 7 have no button here, so when selectedTab is one of them, for
            // example 1, no button in this row is highlighted.
            BottomNavButton(Icons.Default.Home, "Home", selectedTab == 0) { onTabSelected(0) }
            BottomNavButton(Icons.Default.PlayArrow, "Live TV", selectedTab == 2) { onTabSelected(2) }
            BottomNavButton(Icons.Default.Star, "Movies", selectedTab == 3) { onTabSelected(3) }
            BottomNavButton(Icons.AutoMirrored.Filled.List, "Series", selectedTab == 4) { onTabSelected(4) }
            // Search and logout appear only when their callback is non-null, so the row holds four
            // to six buttons, and these two are never drawn as selected.
            onSearchClick?.let { BottomNavButton(Icons.Default.Search, "Search", false, it) }
            onLogout?.let { BottomNavButton(Icons.AutoMirrored.Filled.ExitToApp, "Logout", false, it) }
        }
    }
}

@Composable
private fun BottomNavButton(icon: ImageVector, label: String, isSelected: Boolean, onClick: () -> Unit) {
    val color = if (isSelected) BrowserTheme.Colors.accent else BrowserTheme.Colors.onSurfaceSecondary
    TextButton(onClick = onClick) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(BrowserTheme.Dimens.iconSizeMedium))
            Text(text = label, color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
}
