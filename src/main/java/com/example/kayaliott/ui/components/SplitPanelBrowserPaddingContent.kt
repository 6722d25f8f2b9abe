/*
 * Builds the browser screen body inside the given insets: a gradient background holding an
 * optional search bar, a main row of navigation, categories and content, and a mini player bar at
 * the bottom. The class is itself a composable (PaddingValues) -> Unit, so it can be passed
 * wherever such a content lambda is expected. Its constructor captures plain values and shared
 * MutableState holders, and invoke reads the holders' values during composition. The layout
 * switches on isWideScreen: wide screens get the rail, a sidebar that stays visible, a two-column
 * grid and a side preview panel, while narrow screens use the sidebar toggle, the configured
 * column count and an optional compact preview. Grid clicks go through onItemSelected, which
 * either records the selection or, on narrow screens, plays an item tapped a second time.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * Padding content lambda for SplitPanelBrowser.
 */
internal class SplitPanelBrowserPaddingContent(
    private val miniPlayerState: MiniPlayerState?,
    private val onMiniPlayerExpand: (() -> Unit)?,
    private val onMiniPlayerClose: (() -> Unit)?,
    private val showSearchBarState: MutableState<Boolean>,
    private val contentType: Int,
    private val searchQueryState: MutableState<String>,
    private val onNavigateToTab: ((Int) -> Unit)?,
    private val isWideScreen: Boolean,
    private val selectedTab: Int,
    private val onSearchClick: (() -> Unit)?,
    private val onLogout: (() -> Unit)?,
    private val contentFocusRequester: FocusRequester,
    private val showSidebarState: MutableState<Boolean>,
    private val categories: List<Category>,
    private val onNavigateToMultiLang: (() -> Unit)?,
    private val sidebarWidthFraction: Float,
    private val firstSidebarItemFocusRequester: FocusRequester,
    private val selectedCategoryIdState: MutableState<String>,
    private val selectedCategoryNameState: MutableState<String>,
    private val isSidebarFocusedState: MutableState<Boolean>,
    private val showMobilePreview: Boolean,
    private val onItemClick: (StreamItem) -> Unit,
    private val filteredItems: List<StreamItem>,
    private val gridState: LazyGridState,
    private val gridColumns: Int,
    private val selectedItemState: MutableState<StreamItem?>,
    private val isLoadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<StreamItem>>,
    private val errorMessageState: MutableState<String?>,
    private val focusedItemState: MutableState<StreamItem?>
) : @Composable (PaddingValues) -> Unit {
    
    // Reading a holder's .value here subscribes this composition to it, so changes to the search,
    // sidebar, selection, loading, items or error states redraw the screen. Plain constructor
    // values such as isWideScreen, selectedTab, filteredItems and gridColumns are fixed for this
    // instance and only change when a new instance is supplied.
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // Padding is applied before background, so the gradient fills only the area inside the
        // insets and the inset space stays outside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Brush.verticalGradient(BrowserTheme.Gradients.backgroundVertical))
        ) {
            // The children stack top to bottom. The main Row's weight(1f) gives it whatever height
            // is left after the search bar and the mini player bar have been measured.
            Column(modifier = Modifier.fillMaxSize()) {
                // Search bar content (with animation)
                AnimatedVisibility(
                    visible = showSearchBarState.value,
                    enter = fadeIn(animationSpec = tween(BrowserTheme.Animation.fadeInDuration)) + slideInHorizontally(animationSpec = tween(BrowserTheme.Animation.slideInDuration)),
                    exit = fadeOut(animationSpec = tween(BrowserTheme.Animation.fadeOutDuration)) + slideOutHorizontally(animationSpec = tween(250))
                ) {
                    // Receives the query holder itself rather than its value. The grid below reads
                    // searchQueryState.value from the same holder.
                    SearchBarContent(
                        contentType = contentType,
                        searchQuery = searchQueryState
                    )
                }
                
                // Main content area
                Row(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                    // Side navigation (wide screens)
                    if (onNavigateToTab != null && isWideScreen) {
                    // Shown only when a tab handler exists and the screen is wide. The search and
                    // logout handlers are wrapped so that a null handler makes the action do
                    // nothing.
                    SideNavigationRail(
                        selectedTab = selectedTab,
                            onTabSelected = { tab -> 
                                if (tab != selectedTab) {
                                    // Because onNavigateToTab is a private val already checked for
                                    // null above, it is smart-cast and can be invoked directly.
                                    // Picking the tab that is already selected is ignored.
                                    onNavigateToTab.invoke(tab)
                                }
                            },
                            onSearchClick = {
                                onSearchClick?.invoke()
                            },
                            onLogout = {
                                onLogout?.invoke()
                            }
                        )
                    }
                    
                    // Animated sidebar with categories
                    AnimatedVisibility(
                        visible = showSidebarState.value || isWideScreen,
                        enter = fadeIn(animationSpec = tween(BrowserTheme.Animation.fadeInDuration)) + slideInHorizontally(animationSpec = tween(BrowserTheme.Animation.slideInDuration)),
                        exit = fadeOut(animationSpec = tween(BrowserTheme.Animation.fadeOutDuration)) + slideOutHorizontally(animationSpec = tween(250))
                    ) {
                    // The sidebar's visibility is an OR with isWideScreen, so on wide screens it
                    // stays shown even when showSidebarState is false. It receives the same
                    // showSidebarState and the category id and name holders that this screen
                    // shares with its caller.
                    SidebarPanel(
                            categories = categories,
                            onNavigateToMultiLang = onNavigateToMultiLang,
                        isWideScreen = isWideScreen,
                        contentType = contentType,
                        sidebarWidthFraction = sidebarWidthFraction,
                            firstSidebarItemFocusRequester = firstSidebarItemFocusRequester,
                            selectedCategoryIdState = selectedCategoryIdState,
                            selectedCategoryNameState = selectedCategoryNameState,
                            showSidebarState = showSidebarState
                        )
                    }
                    
                    // Content area - wrapped in focus container
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRequester(contentFocusRequester)
                            .onFocusChanged { focusState ->
                                // When content area gets focus, hide sidebar focus
                                if (focusState.hasFocus) {
                                    // Focus entering anything inside this row clears the
                                    // sidebar-focus flag. Losing focus here never sets the flag
                                    // back to true, so that must happen elsewhere.
                                    isSidebarFocusedState.value = false
                                }
                            }
                    ) {
                        // Wide screen: 2 columns to leave room for the preview panel
                        val gridWeight = if (isWideScreen) 0.44f else 1f
                        // Wide screens force two grid columns and ignore gridColumns, leaving
                        // horizontal room for the preview panel.
                        val gridCols = if (isWideScreen) 2 else gridColumns
                        
                        // Weights are relative among siblings. On wide screens 0.44 against the
                        // panel's 0.32 gives the grid about 58% of the row (0.44 / 0.76) and the
                        // panel about 42%. On narrow screens this column is the only weighted
                        // child and takes the full width.
                        Column(
                            modifier = Modifier
                                .weight(gridWeight)
                                .fillMaxHeight()
                        ) {
                            // Compact preview area at top (mobile only)
                            if (showMobilePreview) {
                                // Displays selectedItemState.value, which may be null. Its play
                                // button calls onItemClick directly, bypassing the second-tap rule
                                // in onItemSelected.
                                CompactPreviewArea(
                                    selectedItem = selectedItemState.value,
                                    onPlayClick = { item ->
                                        onItemClick(item)
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            
                            // The two flags are mutually exclusive. A load with no items yet shows
                            // the full placeholder, a load with items already present shows the
                            // paging indicator, and when nothing is loading both are false.
                            val showLoadingPlaceholder = isLoadingState.value && itemsState.value.isEmpty()
                            // For example, with isLoading true and 20 items loaded, only
                            // isPaginating is true, so the existing grid stays visible while more
                            // items arrive.
                            val showLoadingOverlay = isLoadingState.value && itemsState.value.isNotEmpty()
                            
                            // When onItemDoubleClick is null on narrow screens, starting playback
                            // depends on the second-tap rule in onItemSelected.
                            PremiumContentGrid(
                                items = filteredItems,
                                isLoading = showLoadingPlaceholder,
                                isPaginating = showLoadingOverlay,
                                errorMessage = errorMessageState.value,
                                searchQuery = searchQueryState.value,
                                gridState = gridState,
                                gridColumns = gridCols,
                                contentType = contentType,
                                onItemClick = { item ->
                                    onItemSelected(isWideScreen, onItemClick, selectedItemState, item)
                                },
                                onItemFocused = { item -> focusedItemState.value = item },
                                modifier = Modifier.fillMaxSize(),
                                selectedItemId = selectedItemState.value?.stream_id,
                                onItemDoubleClick = if (isWideScreen) onItemClick else null
                            )
                        }
                        
                        // Right preview panel - wide screens only
                        if (isWideScreen) {
                            // The panel is added only on wide screens. Its start padding separates
                            // it from the grid column, and its 0.32 weight is shared against the
                            // grid's 0.44.
                            Column(
                                modifier = Modifier
                                    .weight(0.32f)
                                    .fillMaxHeight()
                                    .padding(start = BrowserTheme.Dimens.spacing8)
                            ) {
                                // The value is copied to a local because a MutableState's value
                                // cannot be smart-cast. The null check below then lets the item be
                                // passed as non-null.
                                val currentSelectedItem = selectedItemState.value
                                // With no selection, a placeholder box is shown instead. On wide
                                // screens a grid click only sets the selection, so the panel fills
                                // in on the first click.
                                if (currentSelectedItem != null) {
                                    // The panel's play action goes straight to onItemClick, so on
                                    // wide screens playback can start from here or from the grid's
                                    // double-click.
                                    MovieSidePreviewPanel(
                                        item = currentSelectedItem,
                                        onPlay = onItemClick,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } else {
                                    // Placeholder when no item selected
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(
                                                BrowserTheme.Colors.surface,
                                                RoundedCornerShape(BrowserTheme.Dimens.cardRadius)
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The placeholder text is fixed and does not vary with
                                        // contentType.
                                        Text(
                                            text = "Select a movie to preview",
                                            color = BrowserTheme.Colors.onSurfaceTertiary,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Animated bottom mini player bar
                // The player is read from GlobalPlayerManager on each recomposition and is not
                // held by this class. The close and expand callbacks are optional and do nothing
                // when absent.
                AnimatedMiniPlayerBar(
                    state = miniPlayerState,
                    player = GlobalPlayerManager.player,
                    onExpand = { onMiniPlayerExpand?.invoke() },
                    onClose = { onMiniPlayerClose?.invoke() }
                )
            }
        }
    }
    
    /**
     * Handles a click on a grid item.
     */
    private fun onItemSelected(
        isWideScreen: Boolean,
        onItemClick: (StreamItem) -> Unit,
        selectedItemState: MutableState<StreamItem?>,
        item: StreamItem
    ) {
        // On wide screens a click only selects the item. Playback goes through the grid's
        // onItemDoubleClick or the side panel instead.
        if (isWideScreen) {
            // Wide screen: click selects item for right panel preview
            selectedItemState.value = item
        } else {
            // Mobile: first click previews, second click opens player
            val current = selectedItemState.value
            // Items are matched by stream_id, not by object identity, so an equal item from a
            // reloaded list still counts as a second tap. The selection is left in place after
            // playing, so every later tap on the same item calls onItemClick again.
            if (current != null && current.stream_id == item.stream_id) {
                // Already selected - open player
                onItemClick(item)
            } else {
                // First click - select for preview in compact area
                selectedItemState.value = item
            }
        }
    }
}
