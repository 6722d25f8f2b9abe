/*
 * Holds the shared layout pieces of the home tab pages: a scrolling, padded frame with a title, a
 * section header and a label-value row. Each reads LocalViewMode and passes it to HomeDimensions,
 * so sizes and spacing follow whatever view mode the enclosing composition provides.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode

/** The frame of a home tab page: its title over a scrolling column of [content]. */
@Composable
internal fun HomeTabPage(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    val viewMode = LocalViewMode.current
    // The scroll modifier comes before padding, so the padding lies inside the scrolling area and
    // scrolls with the content. The spacing also separates the title from the first child of
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(HomeDimensions.screenPadding(viewMode)),
        verticalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode))
    ) {
        Text(
            text = title,
            color = HomeColors.textPrimary,
            fontSize = HomeDimensions.titleLarge(viewMode),
            fontWeight = FontWeight.Bold
        )
        // content runs in this Column's scope, so its children are spaced and scrolled along with
        // the title.
        content()
    }
}

/** A section title of the home tab pages. */
@Composable
internal fun StatsHeader(title: String) {
    val viewMode = LocalViewMode.current
    Text(
        text = title,
        color = HomeColors.accentPurple,
        fontSize = HomeDimensions.titleMedium(viewMode),
        fontWeight = FontWeight.SemiBold
    )
}

/** One label and value line of the home tab pages. */
@Composable
internal fun StatsLine(label: String, value: String) {
    val viewMode = LocalViewMode.current
    // SpaceBetween pins the label to the left edge and the value to the right.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, color = HomeColors.textSecondary, fontSize = HomeDimensions.bodyMedium(viewMode))
        Text(text = value, color = HomeColors.textPrimary, fontSize = HomeDimensions.bodyMedium(viewMode))
    }
}
