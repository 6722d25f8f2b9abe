/*
 * Draws a vertical category list for D-pad screens in two forms: a wide one with a header, icon,
 * name and optional count on each row, and a narrow icon-only one. Both take the category list and
 * the selected id from the caller, mark the matching row, and report picks through
 * onCategorySelect instead of holding the selection themselves. Each list scrolls itself to bring
 * the selected row into view, and each row keeps its own focus flag, which drives its colors. The
 * wide form handles Enter, center and right keys itself and passes right presses to the caller's
 * onNavigateRight. Icons for both forms come from one name-matching function.
 */
package com.example.kayaliott.ui.components

import android.util.Log
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.kayaliott.models.Category
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * Premium Category Sidebar - AUTO-SCROLLS to selected category and supports RIGHT navigation
 */
@Composable
fun PremiumSidebar(
    categories: List<Category>,
    selectedCategoryId: String,
    onCategorySelect: (Category) -> Unit,
    modifier: Modifier = Modifier,
    contentType: Int = 1,
    focusRequester: FocusRequester? = null,
    onNavigateRight: (() -> Unit)? = null
) {
    // Remembered across recompositions, so the scroll position survives and the effect below can
    // move it.
    val listState = rememberLazyListState()
    
    // Auto-scroll to selected category when it or the list changes
    LaunchedEffect(selectedCategoryId, categories) {
        // Runs again when categories arrive after the id was set. An id that is not in the list
        // gives -1, and the scroll position is left as it is.
        val index = categories.indexOfFirst { it.category_id == selectedCategoryId }
        if (index >= 0) {
            // The index counts categories only, while the LazyColumn also holds the header item
            // before them (lazy item 0) and the spacer item after them.
            listState.animateScrollToItem(index + 1)
        }
    }
    
    // The Surface is transparent, so the gradient box inside sets the look, while the caller's
    // modifier sets size and placement.
    Surface(
        modifier = modifier,
        color = Color.Transparent
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            BrowserTheme.Colors.surfaceVariant,
                            BrowserTheme.Colors.surface.copy(alpha = 0.95f)
                        )
                    )
                )
        ) {
            // Items are spaced spacing4 apart, and contentPadding keeps the first and last items
            // off the edges while still letting them scroll under it.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = BrowserTheme.Dimens.spacing8,
                    vertical = BrowserTheme.Dimens.spacing12
                ),
                verticalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.spacing4)
            ) {
                // Header
                item {
                    // The title depends only on contentType, so it changes with the content type
                    // and not with the selection.
                    SidebarHeader(getContentTypeName(contentType))
                }
                
                // Categories - with D-pad focus tracking
                itemsIndexed(categories) { index, category ->
                    PremiumSidebarItem(
                        category = category,
                        isSelected = category.category_id == selectedCategoryId,
                        icon = getCategoryIcon(category.category_name, contentType),
                        onClick = { onCategorySelect(category) },
                        // The caller's requester is the first row's alone (a requester on every row focuses the last)
                        focusRequester = if (index == 0) focusRequester else null,
                        onNavigateRight = onNavigateRight
                    )
                }
                
                // Blank room after the last category lets that row scroll clear of the bottom
                // edge.
                item { Spacer(modifier = Modifier.height(BrowserTheme.Dimens.spacing32)) }
            }
        }
    }
}

/**
 * Draws the title above a 2 dp line whose gradient fades across the width from full accent,
 * through accent at 30% alpha, to transparent.
 */
@Composable
private fun SidebarHeader(title: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = BrowserTheme.Dimens.spacing12,
                vertical = BrowserTheme.Dimens.spacing16
            )
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = BrowserTheme.Colors.onSurface
        )
        
        Spacer(modifier = Modifier.height(BrowserTheme.Dimens.spacing8))
        
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            BrowserTheme.Colors.accent,
                            BrowserTheme.Colors.accent.copy(alpha = 0.3f),
                            Color.Transparent
                        )
                    ),
                    shape = RoundedCornerShape(1.dp)
                )
        )
    }
}

/**
 * One row of the wide sidebar, styled from its own focus flag and isSelected. Selection outranks
 * focus for background, text and icon colors. Only focus gives the gold border and the 1.02 scale.
 * For example, a row that is both selected and focused gets the selected background and accent
 * text, plus the border and the scale.
 */
@Composable
fun PremiumSidebarItem(
    category: Category,
    isSelected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    onNavigateRight: (() -> Unit)? = null
) {
    // Written only by onFocusChanged in the modifier chain below; the row reads focus from nowhere
    // else.
    var isFocused by remember { mutableStateOf(false) }
    
    // Keyed on the flag, so a log line is written each time the row gains focus, not on every
    // recomposition.
    LaunchedEffect(isFocused) {
        if (isFocused) Log.d("PremiumSidebar", "Item FOCUSED: ${category.category_name}")
    }
    
    val goldenFocusColor = Color(0xFFD4AF37)
    // Animates over 120 ms between 1 and 1.02 as focus comes and goes.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.02f else 1f,
        animationSpec = tween(120),
        label = "scale"
    )
    // Grows to focusRingWidth when focused and shrinks to 0 dp otherwise, over 120 ms, whether or
    // not the row is selected.
    val borderWidth by animateDpAsState(
        targetValue = if (isFocused) BrowserTheme.Dimens.focusRingWidth else if (isSelected) 0.dp else 0.dp,
        animationSpec = tween(120),
        label = "border"
    )
    val backgroundColor = when {
        isSelected -> BrowserTheme.Colors.selectedBackground
        isFocused -> BrowserTheme.Colors.surfaceHigh
        else -> Color.Transparent
    }
    // The color switches at once. On focus loss the border turns transparent right away, while its
    // width is still animating down.
    val borderColor = if (isFocused) goldenFocusColor else Color.Transparent
    val textColor = when {
        isSelected -> BrowserTheme.Colors.accent
        isFocused -> BrowserTheme.Colors.onSurface
        else -> BrowserTheme.Colors.onSurfaceSecondary
    }
    val iconColor = when {
        isSelected -> BrowserTheme.Colors.accent
        isFocused -> BrowserTheme.Colors.onSurface
        else -> BrowserTheme.Colors.onSurfaceTertiary
    }
    
    // Modifier order matters here. Scale comes first, so the border and background are drawn
    // scaled along with the content. Padding comes last, so it sits inside the background and
    // border. The caller's focusRequester is attached only when one was passed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .clip(RoundedCornerShape(BrowserTheme.Dimens.buttonRadius))
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius)
            )
            .background(backgroundColor, RoundedCornerShape(BrowserTheme.Dimens.buttonRadius))
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusable()
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyUp) {
                    // Keys act only on release. Key-down and other event types fall to the outer
                    // else and return false, so they are not consumed here.
                    Log.d("PremiumSidebar", "Key event: ${keyEvent.key}, type=KeyUp")
                    when (keyEvent.key) {
                        // Enter and the D-pad center both select the category and consume the
                        // event, the same action a click through clickable below gives.
                        Key.Enter, Key.DirectionCenter -> {
                            Log.d("PremiumSidebar", "Enter/Center pressed - selecting category")
                            onClick()
                            true
                        }
                        // The event is consumed only when a handler was given; with none, false
                        // leaves the key for other handlers.
                        Key.DirectionRight -> {
                            Log.d("PremiumSidebar", "D-pad RIGHT pressed - calling onNavigateRight, handler=${onNavigateRight != null}")
                            onNavigateRight?.invoke()
                            onNavigateRight != null
                        }
                        else -> false
                    }
                } else false
            }
            .clickable(onClick = onClick)
            .padding(
                horizontal = BrowserTheme.Dimens.spacing12,
                vertical = BrowserTheme.Dimens.spacing12
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A selected row gets a 4 by 28 dp accent bar and a gap on its left, which pushes the icon
        // and name to the right.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(28.dp)
                    .background(BrowserTheme.Colors.accent, RoundedCornerShape(2.dp))
            )
            Spacer(modifier = Modifier.width(BrowserTheme.Dimens.spacing12))
        }
        
        // No contentDescription is needed, because the category name is shown as text beside the
        // icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(BrowserTheme.Dimens.iconSizeMedium),
            tint = iconColor
        )
        
        Spacer(modifier = Modifier.width(BrowserTheme.Dimens.spacing12))
        
        // weight(1f) gives the text column the space between the icon and the optional trailing
        // arrow. Long names wrap to two lines and then end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = category.category_name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isSelected || isFocused) FontWeight.SemiBold else FontWeight.Normal,
                color = textColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            
            // The count line appears only when count is non-null; a count of 0 still shows as "0
            // items".
            category.count?.let { count ->
                Text(
                    text = "$count items",
                    style = MaterialTheme.typography.labelSmall,
                    color = BrowserTheme.Colors.onSurfaceTertiary
                )
            }
        }
        
        // The trailing arrow, like the left bar, marks selection only, not focus.
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(BrowserTheme.Dimens.iconSizeSmall),
                tint = BrowserTheme.Colors.accent
            )
        }
    }
}

/**
 * Picks an icon by testing the lowercased name for substrings in a fixed order, so the first
 * matching branch wins. "Latest News" hits "news" before "latest" and gets Info, and "Action
 * Comedy" gets Warning from "action". These are plain substring tests, not whole-word matches. A
 * name that matches nothing falls back on contentType: 0 gives Settings, 1 gives PlayArrow, and 2
 * or any other value gives List. contentType plays no other part in the choice.
 */
private fun getCategoryIcon(categoryName: String, contentType: Int): ImageVector {
    val nameLower = categoryName.lowercase()
    
    return when {
        nameLower.contains("all") || nameLower.contains("uncategorized") ->
            Icons.Default.List
        nameLower.contains("action") -> Icons.Default.Warning
        nameLower.contains("comedy") -> Icons.Default.Face
        nameLower.contains("drama") -> Icons.Default.Person
        nameLower.contains("horror") || nameLower.contains("thriller") ->
            Icons.Default.Warning
        nameLower.contains("romance") || nameLower.contains("love") ->
            Icons.Default.Favorite
        nameLower.contains("sci-fi") || nameLower.contains("science") ->
            Icons.Default.Star
        nameLower.contains("documentary") -> Icons.Default.Info
        nameLower.contains("animation") || nameLower.contains("cartoon") ||
        nameLower.contains("anime") -> Icons.Default.Star
        nameLower.contains("family") || nameLower.contains("kids") ||
        nameLower.contains("child") -> Icons.Default.Face
        nameLower.contains("music") -> Icons.Default.PlayArrow
        nameLower.contains("sport") -> Icons.Default.Star
        nameLower.contains("news") -> Icons.Default.Info
        nameLower.contains("crime") || nameLower.contains("mystery") ->
            Icons.Default.Search
        nameLower.contains("war") || nameLower.contains("history") ->
            Icons.Default.DateRange
        nameLower.contains("western") -> Icons.Default.LocationOn
        nameLower.contains("fantasy") || nameLower.contains("adventure") ->
            Icons.Default.Place
        nameLower.contains("bollywood") || nameLower.contains("hindi") ||
        nameLower.contains("india") -> Icons.Default.PlayArrow
        nameLower.contains("arab") || nameLower.contains("turkish") ||
        nameLower.contains("urdu") -> Icons.Default.Home
        nameLower.contains("recent") || nameLower.contains("new") ||
        nameLower.contains("latest") -> Icons.Default.Notifications
        nameLower.contains("popular") || nameLower.contains("trending") ->
            Icons.Default.ThumbUp
        nameLower.contains("top") || nameLower.contains("best") ->
            Icons.Default.Star
        else -> when (contentType) {
            0 -> Icons.Default.Settings
            1 -> Icons.Default.PlayArrow
            2 -> Icons.Default.List
            else -> Icons.Default.List
        }
    }
}

/**
 * The icon-only variant has no header and no trailing spacer, so a category's index equals its
 * list item index. Its rows have no key handler or focus requester; selection goes through the
 * IconButton click.
 */
@Composable
fun CompactSidebar(
    categories: List<Category>,
    selectedCategoryId: String,
    onCategorySelect: (Category) -> Unit,
    modifier: Modifier = Modifier,
    contentType: Int = 1
) {
    val listState = rememberLazyListState()
    
    // Keyed on selectedCategoryId alone, so this runs again only when the id changes, not when a
    // new list arrives.
    LaunchedEffect(selectedCategoryId) {
        val index = categories.indexOfFirst { it.category_id == selectedCategoryId }
        if (index >= 0) {
            // The index is used as it is, because the list holds only category items.
            listState.animateScrollToItem(index)
        }
    }
    
    // Unlike the wide form, the Surface itself carries a solid surfaceVariant color.
    Surface(
        modifier = modifier,
        color = BrowserTheme.Colors.surfaceVariant
    ) {
        // Centers each 48 dp button across the sidebar's width.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = BrowserTheme.Dimens.spacing8),
            verticalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.spacing4),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            itemsIndexed(categories) { _, category ->
                CompactSidebarItem(
                    category = category,
                    isSelected = category.category_id == selectedCategoryId,
                    icon = getCategoryIcon(category.category_name, contentType),
                    onClick = { onCategorySelect(category) }
                )
            }
        }
    }
}

/**
 * A 48 dp square IconButton. Its background and icon tint follow the same selected-over-focused
 * order as the wide row. Instead of the animated gold border and scale, it gets a fixed 2 dp
 * focusRing border while focused.
 */
@Composable
private fun CompactSidebarItem(
    category: Category,
    isSelected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // Written only by onFocusChanged in the button's modifier chain.
    var isFocused by remember { mutableStateOf(false) }
    
    val backgroundColor = when {
        isSelected -> BrowserTheme.Colors.selectedBackground
        isFocused -> BrowserTheme.Colors.surfaceHigh
        else -> Color.Transparent
    }
    
    val iconColor = when {
        isSelected -> BrowserTheme.Colors.accent
        isFocused -> BrowserTheme.Colors.onSurface
        else -> BrowserTheme.Colors.onSurfaceSecondary
    }
    
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .background(backgroundColor, RoundedCornerShape(BrowserTheme.Dimens.buttonRadius))
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) BrowserTheme.Colors.focusRing else Color.Transparent,
                shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius)
            )
            .focusable()
            .onFocusChanged { isFocused = it.isFocused }
    ) {
        // The name is not drawn in this form, so it goes into the icon's contentDescription for
        // accessibility services.
        Icon(
            imageVector = icon,
            contentDescription = category.category_name,
            modifier = Modifier.size(BrowserTheme.Dimens.iconSizeMedium),
            tint = iconColor
        )
    }
}
