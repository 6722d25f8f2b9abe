/*
 * Builds the main browsing screen: a side navigation rail on the left and a Scaffold on the right
 * that hosts CategoryBrowserContent, with exit, force-logout and notification overlays drawn on
 * top. CategoryBrowserScreen owns the shared state. It reads the username and subscription days
 * once, starts notification polling, and reacts to selectedTab through one LaunchedEffect. That
 * effect clears global search, then empties the lists, hands tab 4 off to onSeriesTabClick, or
 * loads series categories. Movie categories load through a second effect, only when shorts are
 * hidden on tab 3. Both loaders post their ApiService callback results to the main looper before
 * writing state. CategoryCard and getCategoryGradient draw a colored category tile, getTabName
 * maps tab indexes to labels, and NavPillTab and FocusableMenuItem are D-pad focusable controls.
 */
package com.example.kayaliott.ui.screens

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.GeoSeriesCategory
import com.example.kayaliott.models.NotificationData
import com.example.kayaliott.models.NotificationItem
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.services.NotificationService
import com.example.kayaliott.ui.components.SideNavigationRail
import com.example.kayaliott.ui.components.notifications.ForceLogoutDialog
import com.example.kayaliott.ui.components.notifications.NotificationSheet
import com.example.kayaliott.ui.theme.HomeColors
import kotlinx.coroutines.launch

/**
 * Owns the tab, search, loading and notification state for the home screen and passes most
 * callbacks straight through to CategoryBrowserContent. Of the nullable callbacks, only
 * onSeriesTabClick is invoked here, and it is called with ?.invoke, so passing null simply skips
 * the hand-off.
 */
@Composable
fun CategoryBrowserScreen(
    onCategoryClick: (Category, Int) -> Unit,
    onLogout: () -> Unit,
    onSearchClick: () -> Unit,
    onItemClick: (StreamItem) -> Unit,
    onSeriesClick: ((GeoSeries) -> Unit)? = null,
    onGeoSeriesCategoryClick: ((GeoSeriesCategory) -> Unit)? = null,
    onSeriesTabClick: (() -> Unit)? = null,
    onAnalyticsClick: (() -> Unit)? = null,
    onBrowseMovies: (() -> Unit)? = null,
    onLiveChannelFullscreen: ((Int, String) -> Unit)? = null
) {
    // The ApiService is remembered without keys, so one instance serves every load and search for
    // as long as this screen stays composed.
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    // The safe cast yields null when the context is not an Activity; activity?.finish() then does
    // nothing, and the Exit button only leaves the dialog open.
    val activity = context as? Activity

    // Read once per composition lifetime from the private "iptv_auth" preferences; a missing
    // "username" entry becomes "guest".
    val username = remember {
        context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
            .getString("username", null) ?: "guest"
    }

    // Days left on the subscription, falling back to the expiry timestamp and then to 30
    val subscriptionDaysRemaining = remember {
        // Runs once, on first composition, because remember has no keys; later changes to the user
        // info are not picked up until the screen is recreated.
        val userInfo = apiService.getEnhancedUserInfo()
        Log.d("CategoryBrowser", "UserInfo: $userInfo")
        Log.d("CategoryBrowser", "subscription_days_remaining: ${userInfo?.subscription_days_remaining}")
        Log.d("CategoryBrowser", "expiry_date: ${userInfo?.expiry_date}")
        // A server-provided day count wins. Otherwise the count is derived from expiry_date, and a
        // missing, non-numeric or non-positive value gives 30.
        userInfo?.subscription_days_remaining ?: run {
            val expiryDate = userInfo?.expiry_date
            if (expiryDate != null) {
                try {
                    // toLongOrNull turns a non-numeric string into 0, which the next check sends
                    // to the 30-day fallback.
                    val expiryTimestamp = expiryDate.toLongOrNull() ?: 0L
                    if (expiryTimestamp > 0L) {
                        // expiry_date is treated as epoch seconds, so it is scaled to milliseconds
                        // before the current time is subtracted.
                        val diffMillis = expiryTimestamp * 1000L - System.currentTimeMillis()
                        // Integer division truncates toward zero. An expiry 2.5 days ahead gives
                        // 216,000,000 ms, which becomes 2 days; one half a day in the past gives
                        // 0, and a full day past gives -1, which maxOf clamps to 0.
                        val days = (diffMillis / 86400000).toInt()
                        Log.d("CategoryBrowser", "Computed days from expiry_date: $days")
                        maxOf(0, days)
                    } else {
                        30
                    }
                } catch (e: Exception) {
                    30
                }
            } else {
                Log.d("CategoryBrowser", "No userInfo or expiry_date, using fallback 30")
                30
            }
        }
    }

    // The state holders go to CategoryBrowserContent as they are, so it can write them back.
    val showMovieShortsState = remember { mutableStateOf(true) }
    var showMovieShorts by showMovieShortsState
    val categoriesState = remember { mutableStateOf(emptyList<Category>()) }
    var categories by categoriesState
    val geoSeriesCategoriesState = remember { mutableStateOf(emptyList<GeoSeriesCategory>()) }
    var geoSeriesCategories by geoSeriesCategoriesState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Only the selected tab and the series hand-off flag survive recreation through
    // rememberSaveable. Categories, search and dialog flags start fresh, and the selectedTab
    // effect reloads as needed.
    val selectedTabState = rememberSaveable { mutableIntStateOf(0) }
    var selectedTab by selectedTabState

    // Plain remember, so the exit dialog closes if the screen is recreated.
    var showExitDialog by remember { mutableStateOf(false) }

    // Track if we came from Series category via tab navigation. Saved like selectedTab, so coming
    // back from the series library to tab 4 does not hand off to it again.
    var hasNavigatedToSeries by rememberSaveable { mutableStateOf(false) }

    // Cursor mode state
    var isCursorModeActive by remember { mutableStateOf(false) }
    var cursorX by remember { mutableStateOf(540f) }
    var cursorY by remember { mutableStateOf(360f) }
    var isClicking by remember { mutableStateOf(false) }

    // ═══════════════════════════════════════
    // NOTIFICATION STATE
    // ═══════════════════════════════════════
    val notificationService = remember { NotificationService.getInstance(context) }
    // notificationData keeps the last full payload, while notifications holds just its list, which
    // both the badge and the sheet read.
    var notificationData by remember { mutableStateOf<NotificationData?>(null) }
    var notifications by remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    // Ids counted as read: those marked from the sheet in this session merged with those the
    // service reports as read.
    var readNotificationIds by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var showNotificationSheet by remember { mutableStateOf(false) }
    var showForceLogoutDialog by remember { mutableStateOf(false) }
    var forceLogoutReason by remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()

    // Listen for notification updates and force-logout requests
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            notificationService.startPolling(
                onUpdate = { data ->
                    notificationData = data
                    notifications = data.notifications
                    readNotificationIds = readNotificationIds +
                        data.notifications.filter { notificationService.isRead(it.id) }.map { it.id }
                },
                onForceLogout = { reason ->
                    forceLogoutReason = reason
                    showForceLogoutDialog = true
                }
            )
        }
    }

    // Count unread notifications
    val unreadNotificationCount = remember(notifications, readNotificationIds) {
        // readNotificationIds holds the ids the service has stored as read, plus those marked
        // read from the sheet here.
        notifications.count { it.id !in readNotificationIds }
    }

    // Always enabled, so system Back never leaves this screen directly. Home asks before exiting,
    // and every other tab, including tab 4 without a series hand-off, goes back to Home. Changing
    // selectedTab then triggers the tab effect below.
    BackHandler(enabled = true) {
        when {
            selectedTab == 0 -> showExitDialog = true
            selectedTab == 4 && hasNavigatedToSeries -> {
                // SERIES TAB: Back pressed after navigating from Series category - return to Home
                selectedTab = 0
                // The tab effect also clears this flag whenever the tab is not 4, so clearing it
                // here only makes the reset explicit.
                hasNavigatedToSeries = false
            }
            else -> selectedTab = 0
        }
    }

    // These search holders are passed to CategoryBrowserContent as holders, so results it writes
    // are seen here and can be cleared by the rail toggle and by tab changes.
    val showSearchBarsState = remember { mutableStateOf(false) }
    var showSearchBars by showSearchBarsState
    val globalSearchQueryState = remember { mutableStateOf("") }
    var globalSearchQuery by globalSearchQueryState
    val globalSearchResultsState = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var globalSearchResults by globalSearchResultsState
    val isGlobalSearchingState = remember { mutableStateOf(false) }
    val showGlobalResultsState = remember { mutableStateOf(false) }
    var showGlobalResults by showGlobalResultsState

    // Filter movie categories
    val filteredCategories = remember(categories, searchQuery) {
        // A blank query, including one of only spaces, returns the whole list. Otherwise a
        // case-insensitive substring match is used, so "act" keeps "Action".
        if (searchQuery.isBlank()) {
            categories
        } else {
            categories.filter { it.category_name.contains(searchQuery, ignoreCase = true) }
        }
    }

    // Load movie categories once movie shorts are hidden on the movies tab
    LaunchedEffect(showMovieShorts) {
        // Keyed only on showMovieShorts, so selectedTab is read when the effect runs. When the tab
        // effect sets shorts back to true this runs and does nothing. Categories load only when
        // the content hides shorts while tab 3 is shown.
        if (!showMovieShorts && selectedTab == 3) {
            isLoading = true
            errorMessage = null

            apiService.getUnifiedMovieCategories(false) { result ->
                Handler(Looper.getMainLooper()).post {
                    isLoading = false
                    result.onSuccess { response ->
                        if (response.success) {
                            categories = response.categories
                            // Clearing the series list keeps a stale series grid from showing
                            // beside the movie categories.
                            geoSeriesCategories = emptyList()
                        } else {
                            // A response with success false leaves the previous categories in
                            // place and only sets the message.
                            errorMessage = "Failed to load categories"
                        }
                    }.onFailure { exception ->
                        errorMessage = exception.message
                    }
                }
            }
        }
    }

    LaunchedEffect(selectedTab) {
        // Every tab change starts with an empty global search, whichever branch the effect takes
        // afterwards.
        globalSearchQuery = ""
        showGlobalResults = false
        globalSearchResults = emptyList()

        // Reset series navigation flag when switching away
        if (selectedTab != 4) {
            hasNavigatedToSeries = false
        }

        if (selectedTab == 3) {
            // Entering tab 3 always shows shorts first, so hiding them again triggers a fresh
            // movie category load.
            showMovieShorts = true
        }

        when (selectedTab) {
            // These tabs show no category grid, so both lists and any error are cleared and
            // nothing is requested.
            0, 1, 2, 5, 6, 7 -> {
                isLoading = false
                errorMessage = null
                categories = emptyList()
                geoSeriesCategories = emptyList()
                return@LaunchedEffect
            }
        }

        // With shorts visible there is nothing to fetch here; movie categories come only from the
        // showMovieShorts effect.
        if (selectedTab == 3 && showMovieShorts) {
            isLoading = false
            errorMessage = null
            return@LaunchedEffect
        }

        // The first arrival on tab 4 sets the saved flag and hands off to the series screen
        // instead of loading. A later run with the flag already true falls through to the series
        // category load.
        if (selectedTab == 4 && !hasNavigatedToSeries) {
            hasNavigatedToSeries = true
            onSeriesTabClick?.invoke()
            return@LaunchedEffect
        }

        // Tabs 0–2 and 5–7 have already returned. Tab 3 always returns above because
        // showMovieShorts was just set to true. Only tab 4 is left: it lists the geo-series
        // categories.
        isLoading = true
        errorMessage = null
        // The series load mirrors the movie load: results are posted to the main looper, and on
        // success the movie list is cleared so that only the series categories show.
        apiService.getEnhancedSeriesCategories(false) { result ->
            Handler(Looper.getMainLooper()).post {
                isLoading = false
                result.onSuccess { response ->
                    if (response.success) {
                        geoSeriesCategories = response.categories
                        categories = emptyList()
                    } else {
                        errorMessage = "Failed to load categories"
                    }
                }.onFailure { exception ->
                    if (selectedTab > 1 && exception.message?.contains("404") == true) {
                        errorMessage = null
                        categories = emptyList()
                    } else {
                        errorMessage = exception.message
                    }
                }
            }
        }
    }

    // The rail takes its own width, and weight(1f) gives the Scaffold all the remaining width.
    Row(modifier = Modifier.fillMaxSize()) {
        // ── Navigation rail ──
        SideNavigationRail(
            selectedTab = selectedTab,
            onTabSelected = { selectedTab = it },
            onSearchClick = {
                showSearchBars = !showSearchBars
                if (!showSearchBars) {
                    // Closing the search bars clears both the category filter and the global query
                    // and hides global results. Opening them changes nothing else.
                    globalSearchQuery = ""
                    searchQuery = ""
                    showGlobalResults = false
                }
            },
            onLogout = onLogout,
            unreadCount = unreadNotificationCount,
            onNotificationClick = { showNotificationSheet = true }
        )

        // The Scaffold's innerPadding is passed on so the content can keep clear of its insets.
        Scaffold(
            modifier = Modifier.weight(1f),
            containerColor = HomeColors.background
        ) { innerPadding ->
            CategoryBrowserContent(
                innerPadding,
                selectedTabState,
                subscriptionDaysRemaining,
                onItemClick,
                onSeriesClick,
                onLiveChannelFullscreen,
                username,
                onBrowseMovies,
                apiService,
                filteredCategories,
                onCategoryClick,
                showSearchBarsState,
                globalSearchQueryState,
                showGlobalResultsState,
                isGlobalSearchingState,
                globalSearchResultsState,
                categoriesState,
                searchQueryState,
                showMovieShortsState,
                isLoadingState,
                errorMessageState,
                geoSeriesCategoriesState,
                onGeoSeriesCategoryClick,
                onSearchClick,
                onAnalyticsClick
            )
        }

        // Exit confirmation dialog
        if (showExitDialog) {
            // Exit finishes the host activity. Tapping outside, Back and Cancel all just hide the
            // dialog.
            AlertDialog(
                onDismissRequest = { showExitDialog = false },
                confirmButton = {
                    Button(
                        onClick = { activity?.finish() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFD4AF37),
                            contentColor = Color(0xFF0A0A0A)
                        )
                    ) {
                        Text("Exit")
                    }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = { showExitDialog = false },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFD4AF37))
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text("Exit App") },
                text = { Text("Are you sure you want to exit?") },
                containerColor = Color(0xFF1A1A1A),
                titleContentColor = Color.White,
                textContentColor = Color.White.copy(alpha = 0.9f)
            )
        }

        // Force logout dialog
        if (showForceLogoutDialog) {
            // No dismiss path is given here, so the dialog stays until confirmed. The service's
            // logout runs before the onLogout navigation callback.
            ForceLogoutDialog(
                reason = forceLogoutReason,
                onConfirm = {
                    notificationService.performForceLogout()
                    onLogout()
                }
            )
        }

        // Notification bottom sheet
        if (showNotificationSheet) {
            // Both read handlers update the local set first, so the unread badge drops at once,
            // and then tell the service. Mark-all replaces the set with exactly the current ids.
            NotificationSheet(
                notifications = notifications,
                readIds = readNotificationIds,
                onDismiss = { showNotificationSheet = false },
                onMarkAllRead = {
                    readNotificationIds = notifications.map { it.id }.toSet()
                    notificationService.markAllAsRead(notifications)
                },
                onItemRead = { n ->
                    readNotificationIds = readNotificationIds + n.id
                    notificationService.markAsRead(n.id)
                }
            )
        }
    }
}

/**
 * Square tile showing the category name over a gradient picked from that name, plus a small id
 * badge; tapping it calls onClick.
 */
@Composable
fun CategoryCard(
    category: Category,
    contentType: String,
    onClick: () -> Unit
) {
    // The gradient depends only on the name, so a category keeps the same colors across
    // recompositions and across cards.
    val gradientColors = getCategoryGradient(category.category_name)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.linearGradient(
                        colors = gradientColors
                    )
                )
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Long names wrap to at most four lines.
                Text(
                    text = category.category_name,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    maxLines = 4
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Category id badge with translucent background
                Card(
                    shape = MaterialTheme.shapes.small,
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White.copy(alpha = 0.3f)
                    )
                ) {
                    // Shows the raw category_id on a 30 percent white chip so it stays legible on
                    // every gradient.
                    Text(
                        text = "ID: ${category.category_id}",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Gets a gradient color based on category name.
 * Returns a list of colors for the linear gradient.
 */
private fun getCategoryGradient(categoryName: String): List<Color> {
    // Use category name hash to select gradient (consistent color for same category)
    val gradients = listOf(
        // Pink to Red
        listOf(Color(0xFFE91E63), Color(0xFFF44336)),
        // Purple to Deep Purple
        listOf(Color(0xFF9C27B0), Color(0xFF673AB7)),
        // Blue to Cyan
        listOf(Color(0xFF2196F3), Color(0xFF00BCD4)),
        // Green to Teal
        listOf(Color(0xFF4CAF50), Color(0xFF009688)),
        // Orange to Deep Orange
        listOf(Color(0xFFFF9800), Color(0xFFFF5722)),
        // Indigo to Blue
        listOf(Color(0xFF3F51B5), Color(0xFF2196F3)),
        // Teal to Light Green
        listOf(Color(0xFF009688), Color(0xFF8BC34A)),
        // Purple to Pink
        listOf(Color(0xFF9C27B0), Color(0xFFE91E63)),
        // Amber to Orange
        listOf(Color(0xFFFFC107), Color(0xFFFF9800)),
        // Cyan to Light Blue
        listOf(Color(0xFF00BCD4), Color(0xFF03A9F4)),
        // Red to Orange
        listOf(Color(0xFFF44336), Color(0xFFFF9800)),
        // Blue to Purple
        listOf(Color(0xFF2196F3), Color(0xFF9C27B0))
    )

    // Select gradient based on category name hash
    // The remainder is taken before abs, so Int.MIN_VALUE's hash still gives an index in range.
    val index = Math.abs(categoryName.hashCode() % gradients.size)
    // Kotlin's % keeps the sign of the dividend, so a hash of -7 gives -7 % 12 = -7, and abs turns
    // it into index 7. Every result therefore falls within the 12 gradient pairs.
    return gradients[index]
}

/**
 * These labels feed the search placeholder and the card contentType. They follow the tabs of
 * CategoryBrowserContent.
 */
internal fun getTabName(tabIndex: Int): String {
    // Indexes 0 to 7 match the tab numbers used by the when branches in CategoryBrowserScreen's
    // tab effect; any other index gives "Content".
    return when (tabIndex) {
        0 -> "Welcome"
        1 -> "Favorites"
        2 -> "Live TV"
        3 -> "Movies"
        4 -> "Series"
        5 -> "Network"
        6 -> "About"
        7 -> "Updates"
        else -> "Content"
    }
}

// ==================== NAVIGATION PILL BUTTON (D-PAD AWARE) ====================

/**
 * Navigation pill tab with D-pad focus support.
 * Purple rounded shape, with focus border highlight.
 */
@Composable
private fun NavPillTab(
    icon: ImageVector,
    label: String?,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The same interaction source is handed to the Surface, so focus changes from D-pad navigation
    // reach isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val backgroundColor = if (selected) HomeColors.accentPurple else Color.Transparent
    val contentColor = if (selected) Color.White else HomeColors.textSecondary
    // The border width animates toward 2dp while the pill is focused and back toward 0dp when
    // focus leaves.
    val focusBorderWidth by animateDpAsState(
        targetValue = if (isFocused) 2.dp else 0.dp,
        label = "border"
    )
    val focusBorderColor = if (isFocused) HomeColors.focusGold else Color.Transparent

    Surface(
        onClick = onClick,
        modifier = Modifier.height(36.dp),
        shape = RoundedCornerShape(50),
        color = backgroundColor,
        border = if (isFocused) BorderStroke(focusBorderWidth, focusBorderColor) else null,
        interactionSource = interactionSource
    ) {
        // Horizontal padding grows from 12dp to 16dp only when a label is drawn next to the icon.
        Row(
            modifier = Modifier.padding(
                horizontal = if (selected && label != null) 16.dp else 12.dp,
                vertical = 6.dp
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Falls back to "Tab" so an icon-only pill still has a content description.
            Icon(
                imageVector = icon,
                contentDescription = label ?: "Tab",
                modifier = Modifier.size(20.dp),
                tint = if (isFocused) HomeColors.focusGold else contentColor
            )
            // The label appears only on the selected pill, so unselected pills are icon-only.
            if (selected && label != null) {
                Text(
                    text = label,
                    color = if (isFocused) HomeColors.focusGold else contentColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Menu item with D-pad focus support.
 * Clicking triggers onClick.
 * Left, Back/Escape, and Up on the first item close the menu.
 */
@Composable
private fun FocusableMenuItem(
    text: String,
    icon: ImageVector,
    textColor: Color,
    iconTint: Color,
    isFirstItem: Boolean,
    onClose: () -> Unit,
    onClick: () -> Unit
) {
    // The same source feeds both focusable and clickable, so D-pad focus and clicks share one
    // state. With indication set to null, the gold background and border are the only focus cue.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // A 150 ms tween makes the border fade in and out quickly as focus moves between items.
    val focusBorderWidth by animateDpAsState(
        targetValue = if (isFocused) 2.dp else 0.dp,
        animationSpec = tween(150),
        label = "menuBorder"
    )

    // Focus highlight background
    val bgColor = if (isFocused) {
        // The focused row gets a 15 percent gold wash behind the stronger gold border and text.
        HomeColors.focusGold.copy(alpha = 0.15f)
    } else {
        Color.Transparent
    }

    // onKeyEvent sits ahead of focusable in the modifier chain, so it sees key events while this
    // row holds focus.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor)
            .border(
                width = focusBorderWidth,
                color = if (isFocused) HomeColors.focusGold else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Returning true consumes the event. Up on any item other than the first
                    // returns false so focus moves normally, and key-up events are never consumed.
                    when (keyEvent.key) {
                        // Left arrow: close menu
                        Key.DirectionLeft -> {
                            onClose()
                            true
                        }
                        // Up arrow on first item: close menu
                        Key.DirectionUp -> {
                            if (isFirstItem) {
                                onClose()
                                true
                            } else false
                        }
                        // Back key: close menu
                        Key.Back, Key.Escape -> {
                            onClose()
                            true
                        }
                        else -> false
                    }
                } else false
            }
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon and text both turn gold while focused, and the text also turns bold.
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(20.dp),
            tint = if (isFocused) HomeColors.focusGold else iconTint
        )
        Text(
            text = text,
            color = if (isFocused) HomeColors.focusGold else textColor,
            fontSize = 14.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium
        )
    }
}
