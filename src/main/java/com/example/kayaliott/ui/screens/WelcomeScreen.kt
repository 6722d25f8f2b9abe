/*
 * Greets the user by their stored name, shows the subscription status and lays out four quick-link
 * cards in one row. Each card calls onNavigateToTab with its own tab index, so the caller decides
 * what happens on a tap.
 */
package com.example.kayaliott.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.kayaliott.ui.components.QuickAccessGlassCard
import com.example.kayaliott.ui.components.SubscriptionPill
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/**
 * Home tab 0: the greeting, the subscription status and quick links to the content tabs.
 */
@Composable
fun WelcomeScreen(
    onNavigateToTab: (Int) -> Unit,
    subscriptionDaysRemaining: Int
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    // Not passed in: read from the "iptv_auth" preferences as CategoryBrowserScreen does.
    val username = remember {
        // Gives "guest" when no username is stored. Being remembered, the name is read only once
        // while this screen stays composed.
        context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
            .getString("username", null) ?: "guest"
    }

    // Label, gradient and tab index of each quick link
    val quickLinks = listOf(
        Triple("Live TV", HomeColors.gradientLiveTV, 2),
        Triple("Movies", HomeColors.gradientMovies, 3),
        Triple("Series", HomeColors.gradientSeries, 4),
        Triple("Favorites", HomeColors.gradientFavorites, 1)
    )

    HomeTabPage(title = "Welcome, $username") {
        SubscriptionPill(daysRemaining = subscriptionDaysRemaining)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HomeDimensions.cardGap(viewMode))
        ) {
            // Each card has weight(1f), so the four cards share the row equally. For a row of
            // width W with gap g, each card is (W − 3g) / 4 wide. Tapping the "Movies" card, for
            // example, calls onNavigateToTab(3).
            quickLinks.forEach { (label, gradient, tabIndex) ->
                QuickAccessGlassCard(
                    modifier = Modifier
                        .weight(1f)
                        .height(HomeDimensions.quickAccessHeight(viewMode)),
                    gradientColors = gradient,
                    onClick = { onNavigateToTab(tabIndex) }
                ) { _ ->
                    Text(
                        text = label,
                        color = Color.White,
                        fontSize = HomeDimensions.titleMedium(viewMode),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(HomeDimensions.cardPadding(viewMode))
                    )
                }
            }
        }
    }
}
