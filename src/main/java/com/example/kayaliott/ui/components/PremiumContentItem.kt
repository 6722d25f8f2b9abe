package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * One cell of PremiumContentGrid: a PremiumPosterCard at most [size] wide. A tap or Enter gives
 * [onItemClick]; a second one within 500 ms gives [onDoubleClick] instead, when there is one.
 */
@Composable
fun PremiumContentItem(
    item: StreamItem,
    size: Dp,
    onItemClick: (StreamItem) -> Unit,
    onItemFocused: ((StreamItem) -> Unit)?,
    contentType: Int,
    isSelected: Boolean,
    focusRequester: FocusRequester?,
    onDoubleClick: ((StreamItem) -> Unit)?
) {
    PremiumPosterCard(
        item = item,
        onClick = { onItemClick(item) },
        onFocused = onItemFocused,
        contentType = contentType,
        modifier = Modifier.width(size),
        focusRequester = focusRequester,
        isSelected = isSelected,
        onDoubleClick = onDoubleClick?.let { { it(item) } }
    )
}

/**
 * The grid cell after the last item while the next page loads.
 */
@Composable
fun LoadingMoreIndicator() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(BrowserTheme.Dimens.spacing24),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(BrowserTheme.Dimens.iconSizeLarge),
            color = BrowserTheme.Colors.accent,
            strokeWidth = 2.dp
        )
    }
}
