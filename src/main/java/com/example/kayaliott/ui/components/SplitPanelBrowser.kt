/*
 * Shows a two-pane browser for one content type: a category sidebar on the left and a poster grid
 * on the right, loading the selected category's items page by page from ApiService.
 * SplitPanelBrowser owns all the screen state as MutableState objects and hands those objects to
 * its Scaffold content, so a category tap or search edit made there writes back into the state
 * that the load effects watch. Changing the category restarts the first-page load, and scrolling
 * within eight items of the end fetches the next page. Results are posted to the main looper and
 * dropped if the category has changed since the request went out. The screen width decides the
 * layout: at 600dp or more the sidebar stays visible with five grid columns, and below that the
 * sidebar, search and item preview are toggled and closed in a fixed back-press order.
 */
package com.example.kayaliott.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.theme.BrowserTheme

/**
 * Split-Panel Browser for Xtream Codes Content
 *
 * Layout:
 * ┌──────────────────┬───────────────────────────┐
 * │  CATEGORIES      │  PREMIUM CONTENT GRID     │
 * │                  │  (Skeleton loaders)       │
 * │  Sports          │                           │
 * │  News            │  [Grid 5 columns]         │
 * │  Movies ✓        │                           │
 * │  Series          │  Infinite scroll          │
 * │  ...             │                           │
 * └──────────────────┴───────────────────────────┘
 */
@Composable
fun SplitPanelBrowser(
    categories: List<Category>,
    initialCategoryId: String?,
    initialCategoryName: String?,
    contentType: Int,
    onBack: () -> Unit,
    onItemClick: (StreamItem) -> Unit,
    // MiniPlayer support
    miniPlayerState: MiniPlayerState? = null,
    onMiniPlayerExpand: (() -> Unit)? = null,
    onMiniPlayerClose: (() -> Unit)? = null,
    // Multi-lang filtering support
    onNavigateToMultiLang: (() -> Unit)? = null,
    // Bottom navigation support
    onNavigateToTab: ((Int) -> Unit)? = null,
    onSearchClick: (() -> Unit)? = null,
    onLogout: (() -> Unit)? = null,
    selectedTab: Int = 3
) {
    val context = LocalContext.current
    // Kept in remember, so one service instance lasts across recompositions; it is built from the
    // context present at first composition.
    val apiService = remember { ApiService(context) }
    val configuration = LocalConfiguration.current
    // Read from the current configuration on every composition, so rotating or resizing can flip
    // the layout. This flag picks the sidebar width, the grid column count, and whether the
    // sidebar toggle and mobile preview apply.
    val isWideScreen = configuration.screenWidthDp >= 600  // Tablet or larger
    // Fraction of the row width given to the sidebar, for example 0.24 of a 1000dp row gives 240dp
    // on a tablet.
    val sidebarWidthFraction = if (isWideScreen) 0.24f else 0.28f  // More space for content

    // State
    val selectedCategoryIdState = remember { mutableStateOf(initialCategoryId ?: categories.firstOrNull()?.category_id ?: "") }
    // Each piece of state is kept as a MutableState object plus a delegate. The object is passed
    // down to the Scaffold content so writes there land in the same state this function reads.
    // Initial values are computed only once, so a later change to initialCategoryId or the
    // categories does not reset the selection here.
    var selectedCategoryId by selectedCategoryIdState
    val selectedCategoryNameState = remember { mutableStateOf(initialCategoryName ?: categories.firstOrNull()?.category_name ?: "") }
    // Falls back to the first category's name, or to "" when there are none; an empty name makes
    // the top bar show the content type name instead.
    var selectedCategoryName by selectedCategoryNameState
    val itemsState = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    // Holds every page loaded so far for the selected category; the search filter and the item
    // count work on this list.
    var items by itemsState
    // The next page to request: 1 before the first load, 2 once page 1 has arrived, and one more
    // after each further page.
    var currentPage by remember { mutableIntStateOf(1) }
    val isLoadingState = remember { mutableStateOf(false) }
    // True while any page request is in flight. It blocks further page requests, and together with
    // currentPage it tells a full-screen skeleton apart from a "loading more" cell.
    var isLoading by isLoadingState
    // Set from the server's has_next flag; once false, scrolling starts no more requests until the
    // category changes and it is reset to true.
    var hasMore by remember { mutableStateOf(true) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    val showSearchBarState = remember { mutableStateOf(false) }
    var showSearchBar by showSearchBarState
    val showSidebarState = remember { mutableStateOf(true) }  // For mobile toggle
    // Starts true, so on a phone the screen opens on the category list; on a wide screen the
    // sidebar shows whatever its value.
    var showSidebar by showSidebarState

    // Currently focused item
    val focusedItemState = remember { mutableStateOf<StreamItem?>(null) }
    // Cleared on each category change so a focus from the previous category is not carried over.
    var focusedItem by focusedItemState
    // Track selected item for detail preview
    val selectedItemState = remember { mutableStateOf<StreamItem?>(null) }
    // The item highlighted in the grid. It is set automatically to the first item of each first
    // page and cleared by Back on a phone.
    var selectedItem by selectedItemState
    // Track sidebar focus
    val isSidebarFocusedState = remember { mutableStateOf(true) }
    // Starts true to match the initial focus request on the first sidebar category.
    var isSidebarFocused by isSidebarFocusedState
    // Mobile preview overlay (shows detail card over grid)
    val showMobilePreview = !isWideScreen && selectedItem != null

    // FocusRequesters for D-pad navigation
    val searchFocusRequester = remember { FocusRequester() }
    // Shared by the initial focus effect, which targets it after the categories arrive, and the
    // grid's left-key handler, which moves focus back to the sidebar.
    val firstSidebarItemFocusRequester = remember { FocusRequester() }
    val contentFocusRequester = remember { FocusRequester() }
    val gridFocusRequester = remember { FocusRequester() }

    // Grid state
    val gridState = rememberLazyGridState()
    // Five columns on a wide screen and three otherwise, going by the trailing comments in
    // getResponsiveGridColumns.
    val gridColumns = getResponsiveGridColumns(isWideScreen)

    // Filtered items
    val filteredItems = remember(items, searchQuery) {
        // Recomputed only when items or searchQuery change. A blank query, including one of spaces
        // only, keeps every item; otherwise the match is a case-insensitive substring, so "mat"
        // keeps "The Matrix".
        if (searchQuery.isBlank()) items
        else items.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }

    // Back handler - closes search first, then the mobile preview, then reopens the sidebar
    BackHandler {
        // The first matching branch wins, so one press undoes one layer. For example, on a phone
        // with search open and an item previewed, the first press closes search, the second
        // dismisses the preview, the third reopens the sidebar if it is hidden, and only then does
        // onBack run.
        when {
            // Close search if open
            showSearchBar -> {
                showSearchBar = false
                // Clearing the query along with the bar makes the grid show the full list again.
                searchQuery = ""
            }
            // Dismiss mobile preview
            selectedItem != null && !isWideScreen -> {
                // Only on a phone, where a non-null selection is what shows the preview overlay.
                selectedItem = null
            }
            // If in content area, return to sidebar
            !showSidebar && !isWideScreen -> {
                // Only reached on a phone with the sidebar hidden; on a wide screen Back goes
                // straight to onBack once search is closed.
                showSidebar = true
            }
            // Navigate back
            else -> onBack()
        }
    }

    // Request initial focus on first sidebar category for D-pad navigation
    LaunchedEffect(categories) {
        // An empty id (none given, or categories not loaded yet) takes the first category once
        // the categories are there
        if (selectedCategoryId.isEmpty()) {
            // Writing selectedCategoryId here restarts the content-loading effect below, so the
            // first category's items load as soon as the categories arrive.
            categories.firstOrNull()?.let { first ->
                selectedCategoryId = first.category_id
                selectedCategoryName = first.category_name
            }
        }
        // Runs again whenever the categories list changes, so a new list gets a new focus attempt.
        if (categories.isNotEmpty()) {
            // Wait for sidebar to be composed
            kotlinx.coroutines.delay(500)
            // The half-second pause gives the sidebar time to compose and attach the requester
            // before it is used.
            android.util.Log.d("SplitPanelBrowser", "Requesting initial focus on first sidebar item (${categories.size} categories)")
            try {
                // requestFocus throws if the requester is not yet attached to a composed node, so
                // the failure is caught and logged instead of crashing the effect.
                firstSidebarItemFocusRequester.requestFocus()
                android.util.Log.d("SplitPanelBrowser", "Initial focus set successfully on first sidebar item")
            } catch (e: Exception) {
                android.util.Log.e("SplitPanelBrowser", "Failed to set initial focus: ${e.message}")
            }
        }
    }

    // Load content on category change
    LaunchedEffect(selectedCategoryId) {
        // No category yet, for example when the list is still empty; the effect runs again once an
        // id is written.
        if (selectedCategoryId.isEmpty()) return@LaunchedEffect

        // Clears the previous category's results before the request. With items empty and
        // currentPage 1, the grid shows skeletons, and the scroll effect cannot start a second
        // page-1 request while isLoading is true.
        isLoading = true
        items = emptyList()
        // The query is reset so a filter typed for the old category does not hide the new items.
        searchQuery = ""
        currentPage = 1
        hasMore = true
        errorMessage = null
        focusedItem = null

        // The id is captured at request time and compared when the reply runs. The effect body
        // ends right after starting the request, so a restarted effect does not cancel a request
        // already sent.
        val pageCategoryId = selectedCategoryId
        // The callback may arrive on any thread; posting to the main looper's Handler makes all
        // state writes happen on the main thread.
        loadContentByType(apiService, contentType, 1, pageCategoryId) { result ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // A reply for a category the user has since left is dropped; the new category's
                // own load clears isLoading.
                if (pageCategoryId != selectedCategoryId) return@post
                // Cleared before the result is checked, so success, a server error and a failure
                // all end the loading state.
                isLoading = false
                result.onSuccess { response ->
                    if (response.success) {
                        items = response.data
                        // currentPage becomes 2 because page 1 is now loaded and page 2 is the
                        // next to fetch.
                        hasMore = response.pagination.has_next
                        currentPage = 2
                        // Auto-select the first item
                        if (response.data.isNotEmpty()) {
                            // On a phone this also makes showMobilePreview true, so a preview of
                            // the first item appears after each category load that returns items.
                            selectedItem = response.data.first()
                            android.util.Log.d("SplitPanelBrowser", "v2.6.3: Auto-selected first movie: ${response.data.first().name}")
                        }
                    } else {
                        // A reply that arrives but has success false shows the server's error text
                        // in place of the grid.
                        errorMessage = response.error
                    }
                }
                result.onFailure { error ->
                    errorMessage = error.message
                }
            }
        }
    }

    // Infinite scroll
    LaunchedEffect(gridState) {
        // Keyed on the remembered grid state, so this collector starts once and lives as long as
        // the screen. snapshotFlow emits only when the last visible index changes, so a load can
        // only start on a scroll that changes that index.
        snapshotFlow {
            // While the skeleton or message views show, gridState is attached to no grid, so there
            // are no visible items and the index is null.
            gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        }.collect { lastIndex ->
            if (lastIndex == null) return@collect
            // Skips while a request is in flight or the server has reported no more pages, so only
            // one page request runs at a time.
            if (isLoading || !hasMore) return@collect
            // Triggers within eight items of the end of the loaded list, for example at index 32
            // when 40 items are loaded.
            if (lastIndex >= items.size - 8) {
                isLoading = true
                // Captured like the first-page load, so a page arriving after a category switch is
                // not appended to the new category's items.
                val pageCategoryId = selectedCategoryId
                // currentPage is the next unloaded page, so after the first load this asks for
                // page 2.
                loadContentByType(apiService, contentType, currentPage, pageCategoryId) { result ->
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        // A page of a category the user has since left is dropped; the new
                        // category's own load clears isLoading.
                        if (pageCategoryId != selectedCategoryId) return@post
                        isLoading = false
                        result.onSuccess { response ->
                            if (response.success) {
                                // Appends rather than replaces, keeping the scroll position and
                                // the earlier pages.
                                items = items + response.data
                                hasMore = response.pagination.has_next
                                // Moves on to the following page only after a successful page, so
                                // a failed or unsuccessful reply leaves currentPage as it was and
                                // a later scroll asks for the same page again.
                                currentPage++
                            }
                        }
                    }
                }
            }
        }
    }

    // The top bar's search toggle clears the query when it closes the bar, matching what Back
    // does.
    Scaffold(
        containerColor = BrowserTheme.Colors.background,
        topBar = {
            // Single premium top bar with all essentials
            PremiumTopBar(
                title = selectedCategoryName.ifEmpty { getContentTypeName(contentType) },
                onBack = onBack,
                isWideScreen = isWideScreen,
                showSidebar = showSidebar,
                onToggleSidebar = { showSidebar = !showSidebar },
                showSearchBar = showSearchBar,
                onToggleSearch = {
                    showSearchBar = !showSearchBar
                    if (!showSearchBar) searchQuery = ""
                },
                hasItems = items.isNotEmpty()
            )
        },
    ) { scaffoldPadding ->
        // Called through the class's own invoke: the Compose compiler gives a class that
        // implements a composable function type no bridge for Scaffold's generic call
        SplitPanelBrowserPaddingContent(
            miniPlayerState = miniPlayerState,
            onMiniPlayerExpand = onMiniPlayerExpand,
            onMiniPlayerClose = onMiniPlayerClose,
            showSearchBarState = showSearchBarState,
            contentType = contentType,
            searchQueryState = searchQueryState,
            onNavigateToTab = onNavigateToTab,
            isWideScreen = isWideScreen,
            selectedTab = selectedTab,
            onSearchClick = onSearchClick,
            onLogout = onLogout,
            contentFocusRequester = contentFocusRequester,
            showSidebarState = showSidebarState,
            categories = categories,
            onNavigateToMultiLang = onNavigateToMultiLang,
            sidebarWidthFraction = sidebarWidthFraction,
            firstSidebarItemFocusRequester = firstSidebarItemFocusRequester,
            selectedCategoryIdState = selectedCategoryIdState,
            selectedCategoryNameState = selectedCategoryNameState,
            isSidebarFocusedState = isSidebarFocusedState,
            showMobilePreview = showMobilePreview,
            onItemClick = onItemClick,
            filteredItems = filteredItems,
            gridState = gridState,
            gridColumns = gridColumns,
            selectedItemState = selectedItemState,
            isLoadingState = isLoadingState,
            itemsState = itemsState,
            errorMessageState = errorMessageState,
            focusedItemState = focusedItemState
        )(scaffoldPadding)
    }
}

/**
 * The Scaffold content of the other revision of SplitPanelBrowser: CategoryPanel, an item count,
 * the grid (a double tap opens an item) and VipBottomNav. SplitPanelBrowser shows the fuller
 * SplitPanelBrowserPaddingContent (previews and the mini player bar) instead.
 */
@Composable
private fun SplitPanelBrowserBottomNavContent(
    scaffoldPadding: PaddingValues,
    categories: List<Category>,
    contentType: Int,
    isWideScreen: Boolean,
    sidebarWidthFraction: Float,
    showSidebarState: MutableState<Boolean>,
    selectedCategoryIdState: MutableState<String>,
    selectedCategoryNameState: MutableState<String>,
    isSidebarFocusedState: MutableState<Boolean>,
    showSearchBar: Boolean,
    searchQueryState: MutableState<String>,
    filteredItems: List<StreamItem>,
    items: List<StreamItem>,
    hasMore: Boolean,
    isLoading: Boolean,
    currentPage: Int,
    errorMessage: String?,
    gridState: LazyGridState,
    gridColumns: Int,
    selectedItemState: MutableState<StreamItem?>,
    onItemClick: (StreamItem) -> Unit,
    firstSidebarItemFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    onNavigateToMultiLang: (() -> Unit)?,
    miniPlayerState: MiniPlayerState?,
    onMiniPlayerExpand: (() -> Unit)?,
    onMiniPlayerClose: (() -> Unit)?,
    onNavigateToTab: ((Int) -> Unit)?,
    onSearchClick: (() -> Unit)?,
    onLogout: (() -> Unit)?,
    selectedTab: Int
) {
    // Delegates over the caller's state objects, so the writes below change the parent's state
    // directly. A new category id written here therefore restarts the parent's first-page load.
    var showSidebar by showSidebarState
    var selectedCategoryId by selectedCategoryIdState
    var selectedCategoryName by selectedCategoryNameState
    var isSidebarFocused by isSidebarFocusedState
    var searchQuery by searchQueryState
    var selectedItem by selectedItemState
    // Use Box to layer content, then overlay MiniPlayer and BottomNav on top
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Layer 0: Main Content Row - use scaffoldPadding for proper spacing; the bottom nav
        // takes the 96dp strip left below it
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(scaffoldPadding)
                .padding(bottom = if (onNavigateToTab != null) 96.dp else 0.dp)
        ) {
            // Categories Sidebar (hideable on mobile)
            AnimatedVisibility(
                visible = showSidebar || isWideScreen,
                enter = fadeIn() + slideInHorizontally { -it },
                exit = fadeOut() + slideOutHorizontally { -it }
            ) {
                // Picking a category only writes the id and name; loading follows from the parent
                // effect keyed on that id.
                CategoryPanel(
                    categories = categories,
                    selectedCategoryId = selectedCategoryId,
                    onCategorySelect = { category ->
                        selectedCategoryId = category.category_id
                        selectedCategoryName = category.category_name
                        // Auto-hide sidebar on mobile after selection
                        if (!isWideScreen) {
                            // On a phone, choosing a category hides the list to give the grid the
                            // full width.
                            showSidebar = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(sidebarWidthFraction)
                        .background(BrowserTheme.Colors.surface),
                    // Request initial focus for D-pad navigation
                    focusRequester = firstSidebarItemFocusRequester,
                    // Multi-lang filtering
                    onNavigateToMultiLang = onNavigateToMultiLang,
                    contentType = contentType,
                    // Focus tracking
                    isSidebarFocused = isSidebarFocused,
                    onFocusChanged = { focused -> isSidebarFocused = focused }
                )
            }

            // The divider needs both flags; on a wide screen the sidebar shows even when
            // showSidebar is false, but then no divider is drawn.
            if (isWideScreen && showSidebar) {
                VerticalDivider(
                    color = BrowserTheme.Colors.surfaceHigh,
                    thickness = BrowserTheme.Dimens.dividerThickness
                )
            }

            // Content Area
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(
                        // Tapping content area shows the sidebar
                        interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                        indication = null
                    ) {
                        // On a phone, a tap on the content column brings the category list back.
                        if (!isWideScreen) showSidebar = true
                    }
            ) {
                // Search bar (collapsible)
                if (showSearchBar) {
                    // The query typed here feeds filteredItems in the parent, so the grid narrows
                    // as the user types.
                    PremiumSearchBar(
                        query = searchQuery,
                        onQueryChange = { searchQuery = it },
                        placeholder = getSearchPlaceholder(contentType)
                    )
                }

                // Items count on tablet
                if (isWideScreen && filteredItems.isNotEmpty()) {
                    // Non-null only while a query is typed, which switches the label to the
                    // filtered count.
                    val query = searchQuery.takeIf { it.isNotEmpty() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = BrowserTheme.Dimens.spacing16,
                                vertical = BrowserTheme.Dimens.spacing8
                            ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // For example "12 of 40 items" while filtering, or "40 items" otherwise;
                        // the total counts only the pages loaded so far.
                        Text(
                            text = if (query != null) {
                                "${filteredItems.size} of ${items.size} items"
                            } else {
                                "${items.size} items"
                            },
                            color = BrowserTheme.Colors.onSurfaceTertiary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // Shows the hint as long as the server reports further pages.
                        if (hasMore) {
                            Text(
                                text = "Scroll for more...",
                                color = BrowserTheme.Colors.accent,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }

                // Content grid with skeleton loading
                // Single tap highlights, double tap opens the detail page
                PremiumContentGrid(
                    items = filteredItems,
                    isLoading = isLoading && currentPage == 1,
                    isPaginating = isLoading && currentPage > 1,
                    errorMessage = errorMessage,
                    searchQuery = searchQuery,
                    gridState = gridState,
                    gridColumns = gridColumns,
                    contentType = contentType,
                    selectedItemId = selectedItem?.stream_id,
                    onItemFocused = { item -> selectedItem = item },
                    onItemClick = { item ->
                        // Single tap = highlight only, no navigation
                        selectedItem = item
                    },
                    onItemDoubleClick = { item ->
                        // Double tap/Enter = Navigate to Detail Page
                        selectedItem = item
                        onItemClick(item)
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(contentFocusRequester),
                    onNavigateLeft = {
                        // When LEFT is pressed, show sidebar and focus categories
                        if (!isWideScreen) {
                            // On a phone the sidebar must be made visible first, or the requester
                            // below has no composed node to focus.
                            showSidebar = true
                        }
                        // Request focus to the first sidebar category for D-pad navigation
                        try {
                            // Moves focus to the first category rather than the selected one; a
                            // failure is ignored, so the key press then only shows the sidebar.
                            firstSidebarItemFocusRequester.requestFocus()
                        } catch (e: Exception) {
                            // Focus might not be ready yet
                        }
                    }
                )

        }  // End of Column content area
    }  // End of main content Row

        // Layer 1: MiniPlayer and BottomNav, aligned to the bottom
        if (onNavigateToTab != null) {
            // The tabs fill the 96dp strip the content row leaves free; a mini player strip
            // above them overlays the bottom of the content.
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // Drawn over the bottom of the Box so it sits in the 96dp strip the content row
                // keeps free for it.
                VipBottomNav(
                    miniPlayerState = miniPlayerState,
                    onMiniPlayerExpand = onMiniPlayerExpand,
                    onMiniPlayerClose = onMiniPlayerClose,
                    selectedTab = selectedTab,
                    onTabSelected = onNavigateToTab,
                    onSearchClick = onSearchClick,
                    onLogout = onLogout
                )
            }
        }
    }  // End of Layer Box

}


/**
 * Clean minimal top bar
 * Back | Title | Sidebar Toggle | Search
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PremiumTopBar(
    title: String,
    onBack: () -> Unit,
    // Panel toggle
    isWideScreen: Boolean,
    showSidebar: Boolean,
    onToggleSidebar: () -> Unit,
    // Search
    showSearchBar: Boolean,
    onToggleSearch: () -> Unit,
    hasItems: Boolean
) {
    // The title is given by the caller, which passes the category name or the content type name
    // when the category name is empty.
    TopAppBar(
        title = {
            Text(
                text = title,
                color = BrowserTheme.Colors.onSurface,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(BrowserTheme.Dimens.iconSizeMedium)
                )
            }
        },
        actions = {
            // Sidebar Toggle (for mobile - handheld)
            if (!isWideScreen) {
                // Only on a phone; on a wide screen the sidebar stays visible and there is no
                // toggle.
                IconButton(onClick = onToggleSidebar) {
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = if (showSidebar) "Hide categories" else "Show categories"
                    )
                }
            }
            
            // Search Toggle (only when has items)
            if (hasItems) {
                // Hidden until at least one item is loaded, since there is nothing to filter
                // before that.
                IconButton(onClick = onToggleSearch) {
                    Icon(
                        imageVector = if (showSearchBar) Icons.Default.Close else Icons.Default.Search,
                        contentDescription = "Search"
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BrowserTheme.Colors.surface,
            navigationIconContentColor = BrowserTheme.Colors.onSurface,
            titleContentColor = BrowserTheme.Colors.onSurface,
            actionIconContentColor = BrowserTheme.Colors.onSurface
        )
    )
}

/**
 * Search bar with a clear button
 */
@Composable
private fun PremiumSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String
) {
    // Fully controlled: the text shown is always the query passed in, and each edit goes back only
    // through onQueryChange.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BrowserTheme.Dimens.spacing12, vertical = BrowserTheme.Dimens.spacing8),
        placeholder = {
            Text(
                text = placeholder,
                color = BrowserTheme.Colors.onSurfaceTertiary
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                tint = BrowserTheme.Colors.accent
            )
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Shown only with text present; tapping it sends an empty query, which restores
                // the full list.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Clear",
                        tint = BrowserTheme.Colors.onSurfaceSecondary
                    )
                }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = BrowserTheme.Colors.onSurface,
            unfocusedTextColor = BrowserTheme.Colors.onSurface,
            focusedContainerColor = BrowserTheme.Colors.surface,
            unfocusedContainerColor = BrowserTheme.Colors.surfaceHigh,
            cursorColor = BrowserTheme.Colors.accent,
            focusedBorderColor = BrowserTheme.Colors.accent,
            unfocusedBorderColor = BrowserTheme.Colors.surfaceHigh
        )
    )
}

/**
 * Content grid with skeleton loading, error and empty states
 */
@Composable
fun PremiumContentGrid(
    items: List<StreamItem>,
    isLoading: Boolean,
    isPaginating: Boolean,
    errorMessage: String?,
    searchQuery: String,
    gridState: LazyGridState,
    gridColumns: Int,
    contentType: Int,
    onItemClick: (StreamItem) -> Unit,
    onItemFocused: ((StreamItem) -> Unit)? = null,
    modifier: Modifier = Modifier,
    // FocusRequester for first item to establish focus chain
    firstItemFocusRequester: FocusRequester? = null,
    // Selected item ID for highlight tracking
    selectedItemId: Int? = null,
    // Double-tap handler for navigation
    onItemDoubleClick: ((StreamItem) -> Unit)? = null,
    onNavigateLeft: (() -> Unit)? = null
) {
    // The states are checked in order, so loading beats an error and an error beats the empty
    // messages. For example, a set errorMessage with isLoading true still shows skeletons.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        when {
            // Initial loading - show skeletons
            isLoading -> {
                // The skeleton grid gets no gridState, so the real grid's scroll position and the
                // scroll-loading collector are not affected by it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(BrowserTheme.Dimens.spacing12),
                    verticalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.gridSpacingTV),
                    horizontalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.gridSpacingTV)
                ) {
                    // A fixed twelve placeholder cards, whatever the column count.
                    items(12) { PremiumPosterCardShimmer(contentType = contentType) }
                }
            }

            // Error state
            errorMessage != null -> {
                // Replaces the whole grid, so an error hides any items already loaded.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(BrowserTheme.Dimens.spacing24),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Error loading content",
                        style = MaterialTheme.typography.titleMedium,
                        color = BrowserTheme.Colors.warning
                    )
                    Spacer(modifier = Modifier.height(BrowserTheme.Dimens.spacing8))
                    Text(
                        text = errorMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = BrowserTheme.Colors.onSurfaceTertiary,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Empty state
            items.isEmpty() && searchQuery.isNotEmpty() -> {
                // Reached when the filter leaves nothing, quoting the query so the user sees what
                // matched nothing.
                Text(
                    text = "No results for \"$searchQuery\"",
                    style = MaterialTheme.typography.bodyLarge,
                    color = BrowserTheme.Colors.onSurfaceSecondary,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(BrowserTheme.Dimens.spacing24)
                )
            }

            // No items and no query, which covers a category that returned nothing as well as one
            // not yet chosen.
            items.isEmpty() -> {
                Text(
                    text = "Select a category to browse content",
                    style = MaterialTheme.typography.bodyLarge,
                    color = BrowserTheme.Colors.onSurfaceSecondary,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(BrowserTheme.Dimens.spacing24)
                )
            }

            // Content grid
            else -> {
                // The only grid that uses the shared gridState, so visible-item reports for scroll
                // loading come only from real items.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(BrowserTheme.Dimens.spacing12),
                    verticalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.gridSpacingTV),
                    horizontalArrangement = Arrangement.spacedBy(BrowserTheme.Dimens.gridSpacingTV)
                ) {
                    // Each cell is highlighted by comparing stream_id with selectedItemId, so a
                    // new list whose item has the same id keeps the highlight.
                    itemsIndexed(items) { index, item ->
                        PremiumContentItem(
                            item = item,
                            size = getGridItemSize(gridColumns),
                            onItemClick = onItemClick,
                            onItemFocused = onItemFocused,
                            contentType = contentType,
                            isSelected = item.stream_id == selectedItemId,
                            // Attach FocusRequester to first item for proper focus chain
                            focusRequester = if (index == 0) firstItemFocusRequester else null,
                            onDoubleClick = onItemDoubleClick
                        )
                    }

                    // Loading more indicator
                    if (isPaginating) {
                        // Added as one extra cell after the last item, so it takes a single column
                        // slot rather than a full row.
                        item {
                            LoadingMoreIndicator()
                        }
                    }
                }
            }
        }
    }
}

/**
 * The search bar of SplitPanelBrowserPaddingContent: typing writes [searchQuery], by which the
 * grid filters the loaded items.
 */
@Composable
fun SearchBarContent(contentType: Int, searchQuery: MutableState<String>) {
    // Reads and writes the passed MutableState directly, so the caller's state is the only copy of
    // the query.
    PremiumSearchBar(
        query = searchQuery.value,
        onQueryChange = { searchQuery.value = it },
        placeholder = getSearchPlaceholder(contentType)
    )
}

// Helper functions
internal fun getContentTypeName(contentType: Int): String = when (contentType) {
    // The codes 0, 1 and 2 match the ones loadContentByType sends to the three ApiService calls;
    // any other code gets the generic name.
    0 -> "Live TV"
    1 -> "Movies"
    2 -> "TV Series"
    else -> "Content"
}

/**
 * Same code mapping as getContentTypeName, giving the search bar's placeholder text.
 */
private fun getSearchPlaceholder(contentType: Int): String = when (contentType) {
    0 -> "Search channels..."
    1 -> "Search movies..."
    2 -> "Search series..."
    else -> "Search..."
}

/**
 * Width of a grid cell's poster: the TV width in the 5-column grid, the mobile width otherwise.
 */
private fun getGridItemSize(columns: Int): Dp =
    if (columns == BrowserTheme.Dimens.gridColumnsTV) BrowserTheme.Dimens.posterWidthTV else BrowserTheme.Dimens.posterWidthMobile

/**
 * getGridItemSize checks for the TV column count, so the wide layout also gets the TV poster
 * width.
 */
private fun getResponsiveGridColumns(isWideScreen: Boolean): Int {
    return when {
        // The TV column count is used for any screen of 600dp or more, tablets included.
        isWideScreen -> BrowserTheme.Dimens.gridColumnsTV    // Tablet: 5 col
        else -> BrowserTheme.Dimens.gridColumnsMobile        // Phones: 3 col
    }
}

/**
 * Load content based on type (0 = live, 1 = movies, 2 = series)
 */
private fun loadContentByType(
    apiService: ApiService,
    contentType: Int,
    page: Int,
    categoryId: String?,
    callback: (Result<ContentResponse>) -> Unit
) {
    // Any contentType other than 0, 1 or 2 starts no request and never calls the callback.
    when (contentType) {
        0 -> {
            // Page numbers start at 1, as the first-page load shows; the category id limits
            // results to that category.
            apiService.getLiveChannels(page = page, categoryId = categoryId, callback = callback)
        }
        1 -> {
            // Same page and category arguments as for live channels, passing the callback straight
            // through unchanged.
            apiService.getMovies(page = page, categoryId = categoryId, callback = callback)
        }
        2 -> {
            // Series use the same paging and category arguments as the other two types.
            apiService.getSeries(page = page, categoryId = categoryId, callback = callback)
        }
    }
}
