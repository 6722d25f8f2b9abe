/*
 * Renders a titled, scrollable column of categories in which one category is highlighted as
 * selected and any item can be chosen by click, Enter or the DPAD centre key. The caller owns the
 * selection: it passes the selected id in and gets the chosen Category back through
 * onCategorySelect, then recomposes with the new id. A change of that id scrolls the list to the
 * matching entry. Each row tracks its own focus through one interaction source, and the first row
 * can take a caller-supplied FocusRequester and keeps DPAD up from moving focus out of the top of
 * the list.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.models.Category

/**
 * GoldColor tints the panel title, AccentColor marks selection and focus, and CardBackground fills
 * rows that are not selected.
 */
private val GoldColor = Color(0xFFFFD700)
private val AccentColor = Color(0xFF00BCD4)
private val CardBackground = Color(0xFF1A1A1A)

/**
 * Simple category panel that shows all categories in a vertical list.
 * No sub-menus, no nesting - just flat category list.
 */
@Composable
fun SimpleCategoryPanel(
    categories: List<Category>,
    selectedCategoryId: String,
    onCategorySelect: (Category) -> Unit,
    title: String = "Categories",
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null
) {
    // The same state object is handed to the LazyColumn below, so scrolling it from the effect
    // moves the visible list.
    val listState = rememberLazyListState()
    
    // Scroll to selected category when selection changes
    LaunchedEffect(selectedCategoryId) {
        // The effect is keyed only on the selected id, so a new categories list with an unchanged
        // id does not scroll again; an id with no match gives -1 and leaves the scroll position as
        // it is.
        val selectedIndex = categories.indexOfFirst { it.category_id == selectedCategoryId }
        if (selectedIndex >= 0) {
            // This animates the list so the item sits at the top where possible, e.g. selecting
            // index 5 of 20 makes row 5 the first visible row.
            listState.animateScrollToItem(selectedIndex)
        }
    }
    
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(end = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Panel title
        Text(
            text = title,
            color = GoldColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
        
        // Category list
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize()
        ) {
            // The index is used only to give row 0 the caller's FocusRequester and the first-item
            // flag.
            itemsIndexed(
                items = categories
            ) { index, category ->
                SimpleCategoryItem(
                    category = category,
                    isSelected = category.category_id == selectedCategoryId,
                    onClick = { onCategorySelect(category) },
                    focusRequester = if (index == 0) firstItemFocusRequester else null,
                    isFirstItem = index == 0
                )
            }
        }
    }
}

/**
 * A single row whose look depends on both selection and focus, because DPAD focus and the selected
 * category can sit on different rows.
 */
@Composable
private fun SimpleCategoryItem(
    category: Category,
    isSelected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    isFirstItem: Boolean = false
) {
    // Use MutableInteractionSource for TV/DPAD focus detection
    val interactionSource = remember { MutableInteractionSource() }
    // Because clickable and focusable below share this source, focus gained through either one
    // updates this flag and recomposes the border and text colour.
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // Without a requester the empty Modifier is used, so only the row that receives one can be
    // focused programmatically by the caller.
    val focusModifier = if (focusRequester != null) {
        Modifier.focusRequester(focusRequester)
    } else Modifier
    
    // The requester is attached before focusable so it refers to this row's focus target, and
    // clickable has no indication, so the border below is the only visual feedback.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .then(focusModifier)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            // Handle Enter/Arrow keys
            .onKeyEvent { event ->
                when (event.type) {
                    // KeyUp is handled here. Every other KeyDown and every other key returns false,
                    // so default handling, including focus movement, still applies.
                    KeyEventType.KeyUp -> {
                        // Acting on key up rather than key down means a held key does not fire
                        // onClick on each repeat.
                        when (event.key) {
                            // Enter or DPAD_CENTER selects category
                            Key.Enter, Key.DirectionCenter -> {
                                // Returning true after the callback stops any further handling of
                                // this key-up event.
                                onClick()
                                true
                            }
                            // DPAD_UP is consumed only on the first item
                            Key.DirectionUp -> isFirstItem
                            else -> false
                        }
                    }
                    // Focus moves on key down, so DPAD_UP's key down is consumed on the first item too
                    KeyEventType.KeyDown -> event.key == Key.DirectionUp && isFirstItem
                    else -> false
                }
            }
            // Add clear highlight border when selected or focused
            .then(
                if (isSelected || isFocused) {
                    // A focused but unselected row gets the border while keeping CardBackground,
                    // whereas a selected row also gets the tinted fill and bold text.
                    Modifier.border(
                        2.dp,
                        AccentColor,
                        RoundedCornerShape(8.dp)
                    )
                } else Modifier
            ),
        shape = RoundedCornerShape(8.dp),
        color = if (isSelected) AccentColor.copy(alpha = 0.2f) else CardBackground
    ) {
        // The name is weighted to fill the remaining width and is cut to one ellipsized line, so
        // the badge always keeps its place at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Category name
            Text(
                text = category.category_name,
                color = if (isSelected || isFocused) Color.White else Color.Gray,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            
            // Count badge
            val count = category.count
            // A null count hides the badge completely instead of showing an empty one.
            if (count != null) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = if (isSelected) AccentColor else Color.DarkGray
                ) {
                    // The count is displayed exactly as given, with no formatting applied.
                    Text(
                        text = count,
                        color = Color.White,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
            }
        }
    }
}
