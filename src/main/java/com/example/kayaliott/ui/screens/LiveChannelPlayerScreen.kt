package com.example.kayaliott.ui.screens

import android.app.Activity
import android.util.Log
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ErrorReportingManager
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.ui.components.ChannelSwitcher
import com.example.kayaliott.ui.components.QuickNavigatorPanel
import com.example.kayaliott.ui.components.ServerQuickInfoPopup
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import com.example.kayaliott.ui.dialogs.ServerSelectionDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LiveChannelPlayerScreen(
    channelId: Int,
    channelTitle: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keep screen on during video playback
    val activity = context as? Activity
    // Keyed on `Unit`, so the flag is set once on entry and cleared on leaving. When the context
    // is not an Activity, both steps do nothing.
    DisposableEffect(Unit) {
        // Prevent screen from sleeping/dimming while watching
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.d("LiveChannelPlayer", "v2.4.2: Screen wake lock ON")

        onDispose {
            // Allow screen to sleep when leaving
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Log.d("LiveChannelPlayer", "v2.4.2: Screen wake lock OFF")
        }
    }
    val apiService = remember { ApiService(context) }
    val errorReporter = remember { ErrorReportingManager(context) }
    val globalServerManager = remember { GlobalServerManager.getInstance(context) }
    val routingManager = remember { LiveChannelRoutingManager(context) }
    val scope = rememberCoroutineScope()

    var isLoadingStream by remember { mutableStateOf(true) }
    var workingUrl by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    var currentServerInfo by remember { mutableStateOf<String?>(null) }
    var showServerDialog by remember { mutableStateOf(false) }
    var allTestedServers by remember { mutableStateOf<List<TestedServerOption>>(emptyList()) }
    var rememberChoice by remember { mutableStateOf(true) }
    var isTestingForDialog by remember { mutableStateOf(false) }  // Background dialog testing

    // Auto mode toggle
    var userAutoModePreference by remember { mutableStateOf(true) }

    // Track last selected server option
    var lastSelectedServer by remember { mutableStateOf<TestedServerOption?>(null) }

    // Quick server info popup
    var showQuickPopup by remember { mutableStateOf(false) }
    // The job handle lets a running ping measurement be cancelled.
    var quickPingUpdater by remember { mutableStateOf<Job?>(null) }
    var currentQuickPing by remember { mutableStateOf<Int?>(null) }

    var showIcons by remember { mutableStateOf(true) }
    var showQuickNavigator by remember { mutableStateOf(false) }
    // This is an epoch-millisecond deadline, or null when there is no override.
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) } // Prevent re-opening
    var isMenuLocked by remember { mutableStateOf(false) }

    // Analytics popup state (only used during playback)
    var showAnalyticsPopup by remember { mutableStateOf(false) }
    var analyticsTracker by remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }

    val reportManager = remember { ChannelReportManager(context) }
    var showReportDialog by remember { mutableStateOf(false) }
    var isSubmittingReport by remember { mutableStateOf(false) }
    var showReportResultDialog by remember { mutableStateOf(false) }
    var reportResultTitle by remember { mutableStateOf("") }
    var reportResultMessage by remember { mutableStateOf("") }
    var reportResultIcon by remember { mutableStateOf("") }
    var reportResultColor by remember { mutableStateOf(Color.White) }
    // ===========================================
    // CHANNEL SWITCHING
    // ===========================================
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var channelsInCategory by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var isLoadingCategories by remember { mutableStateOf(false) }
    var isLoadingChannels by remember { mutableStateOf(false) }
    // `remember` has no key here, so a new `channelId` argument does not reset the channel already
    // switched to.
    var currentChannelId by remember { mutableStateOf(channelId) }
    var currentChannelTitle by remember { mutableStateOf(channelTitle) }
    var currentPage by remember { mutableStateOf(1) }
    var hasMoreChannels by remember { mutableStateOf(true) }
    var showChannelSwitcher by remember { mutableStateOf(false) }
    var focusedChannelIndex by remember { mutableStateOf(0) }

    // This value restarts at 10 on every focus change.
    var countdownSeconds by remember { mutableStateOf(10) }

    // Refresh the ping shown in the quick server popup while it is open
    DisposableEffect(showQuickPopup, currentServerInfo) {
        val url = workingUrl
        if (showQuickPopup && url != null) {
            // Cancelling first stops a slower earlier measurement from overwriting a newer one.
            quickPingUpdater?.cancel()
            quickPingUpdater = scope.launch {
                currentQuickPing = globalServerManager.measurePing(url)
            }
        }
        // The job is cancelled when the popup closes or the server changes. The previous ping
        // value stays on screen until a new one arrives.
        onDispose {
            quickPingUpdater?.cancel()
            quickPingUpdater = null
        }
    }

    // Loads the first page of channels for a category
    val loadChannelsForCategory: (String) -> Unit = { categoryId ->
        isLoadingChannels = true
        currentPage = 1
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val channels = apiService.getChannelsByCategory(categoryId, 1)
                channelsInCategory = channels
                // An empty first page marks the category as having no more pages.
                hasMoreChannels = channels.isNotEmpty()
            } catch (e: Exception) {
                // Error loading channels - keep silent for user experience
            } finally {
                isLoadingChannels = false
            }
        }
    }

    // Appends the next page of channels for the selected category
    val loadMoreChannels: () -> Unit = {
        val categoryId = selectedCategoryId
        if (categoryId != null && !isLoadingChannels && hasMoreChannels) {
            isLoadingChannels = true
            val nextPage = currentPage + 1
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val channels = apiService.getChannelsByCategory(categoryId, nextPage)
                    // `currentPage` only advances on a non-empty page. For example, after page 1,
                    // page 2 is requested; if it comes back empty, paging stops and `currentPage`
                    // stays 1.
                    if (channels.isEmpty()) {
                        hasMoreChannels = false
                    } else {
                        channelsInCategory = channelsInCategory + channels
                        currentPage = nextPage
                    }
                } catch (e: Exception) {
                    // Error loading channels - keep silent for user experience
                } finally {
                    isLoadingChannels = false
                }
            }
        }
    }

    // Fetch all categories once when the player opens
    LaunchedEffect(Unit) {
        // The guard skips the fetch when categories are already in memory.
        if (allCategories.isEmpty()) {
            isLoadingCategories = true
            try {
                val response = apiService.getCategories(forceRefresh = false)
                // Only categories with at least one channel and an id starting with one of these
                // two prefixes reach the navigator and switcher.
                allCategories = response.data.categories.filter {
                    it.channelCount > 0 &&
                            (it.id.startsWith("streamid_") || it.id.startsWith("9999__"))
                }

                // The category is found through the channels embedded in it. A null list counts as
                // no match, so the first category is used instead.
                val currentCategory = allCategories.find { cat ->
                    cat.channels?.any { it.stream_id == channelId } == true
                }

                // With no categories this stays null, no channels load, and the switcher can never
                // open.
                selectedCategoryId = currentCategory?.id
                    ?: allCategories.firstOrNull()?.id

                selectedCategoryId?.let {
                    channelsInCategory = emptyList()
                    hasMoreChannels = true
                    loadChannelsForCategory(it)
                }

            } catch (e: Exception) {
                // Error loading categories - keep silent for user experience
            } finally {
                isLoadingCategories = false
            }
        }
    }

    // Resolves a working server for the channel and starts playback
    val loadStream: (Int, String) -> Unit = { newChannelId, newTitle ->
        scope.launch {
            isLoadingStream = true
            errorMessage = null
            // The id and title switch before testing, so the report dialog and switcher already
            // use the new channel even if the load fails.
            currentChannelId = newChannelId
            currentChannelTitle = newTitle
            try {
                val servers = routingManager.testAllServers(apiService, newChannelId)
                allTestedServers = servers
                // Matched by name and port rather than by object, because every test run builds a
                // new list.
                val preferred = lastSelectedServer?.let { last ->
                    servers.find { it.serverName == last.serverName && it.port == last.port }
                }
                // Auto mode takes the first tested server, the same entry the dialog's auto option
                // uses. Manual mode only reuses the last picked server if it is still in the fresh
                // results; otherwise `chosen` is null and the dialog opens.
                val chosen = if (userAutoModePreference) servers.firstOrNull() else preferred
                if (chosen != null) {
                    globalServerManager.setActiveServer(chosen)
                    currentServerInfo = chosen.serverName
                    workingUrl = apiService.buildStreamUrl(chosen, newChannelId)
                } else if (servers.isNotEmpty()) {
                    showServerDialog = true
                } else {
                    errorMessage = "No working server found"
                }
            } catch (e: Exception) {
                // Any exception from testing or URL building is reported, then shown; a null
                // message falls back to the fixed text.
                errorReporter.reportStreamError(newChannelId, e.message)
                errorMessage = e.message ?: "Stream unavailable"
            } finally {
                isLoadingStream = false
            }
        }
    }

    LaunchedEffect(Unit) {
        loadStream(channelId, channelTitle)
    }

    // Countdown before auto-switching to the focused channel
    LaunchedEffect(showChannelSwitcher, focusedChannelIndex) {
        if (showChannelSwitcher) {
            countdownSeconds = 10
            val focusedChannel = channelsInCategory.getOrNull(focusedChannelIndex)
            if (focusedChannel != null && focusedChannel.stream_id != currentChannelId) {
                // Ten ticks of 1000 ms, so the switch fires about 10 s after the focus last moved.
                // When the focus is on the channel already playing, no countdown runs and the
                // switcher stays open until it is confirmed or cancelled.
                while (countdownSeconds > 0) {
                    delay(1000L)
                    countdownSeconds--
                }
                // Re-read after the wait, because the current channel may have changed through
                // another path during those 10 s.
                if (showChannelSwitcher && focusedChannel.stream_id != currentChannelId) {
                    Log.d("LiveChannelPlayer", "v2.5.0: Auto-switching to ${focusedChannel.name}")
                    loadStream(focusedChannel.stream_id, focusedChannel.name)
                    showChannelSwitcher = false
                }
            }
        }
    }

    val openChannelSwitcher: () -> Unit = {
        if (channelsInCategory.isNotEmpty()) {
            // The switcher opens at the playing channel. It only opens when that channel is among
            // the pages loaded so far; otherwise nothing opens.
            val index = channelsInCategory.indexOfFirst { it.stream_id == currentChannelId }
            if (index != -1) {
                focusedChannelIndex = index
                countdownSeconds = 10
                showChannelSwitcher = true
                Log.d("LiveChannelPlayer", "v2.5.0: Channel switcher opened at index $index")
            } else {
                Log.w("LiveChannelPlayer", "v2.5.0: Current channel not found!")
            }
        }
    }

    // The first press only opens the switcher. Later presses move the focus, stopping at index 0.
    val navigateChannelUp: () -> Unit = {
        if (!showChannelSwitcher) {
            openChannelSwitcher()
        } else if (focusedChannelIndex > 0) {
            focusedChannelIndex--
            countdownSeconds = 10
        }
    }

    // Stops at the last loaded index. There is no wrap-around, and reaching the end does not page
    // in more channels.
    val navigateChannelDown: () -> Unit = {
        if (!showChannelSwitcher) {
            openChannelSwitcher()
        } else if (focusedChannelIndex < channelsInCategory.size - 1) {
            focusedChannelIndex++
            countdownSeconds = 10
        }
    }

    val confirmChannelSwitch: () -> Unit = {
        if (showChannelSwitcher) {
            channelsInCategory.getOrNull(focusedChannelIndex)?.let { channel ->
                if (channel.stream_id != currentChannelId) {
                    loadStream(channel.stream_id, channel.name)
                }
            }
            showChannelSwitcher = false
        }
    }

    val cancelChannelSwitch: () -> Unit = {
        if (showChannelSwitcher) {
            showChannelSwitcher = false
            Log.d("LiveChannelPlayer", "v2.5.0: Channel switcher cancelled")
        }
    }

    DisposableEffect(showChannelSwitcher, focusedChannelIndex) {
        if (showChannelSwitcher) {
            val focusedChannel = channelsInCategory.getOrNull(focusedChannelIndex)
            if (focusedChannel != null && focusedChannel.stream_id != currentChannelId) {
                Log.d("LiveChannelPlayer", "v2.5.0: Channel switcher focused on ${focusedChannel.name}")
            }
        }
        onDispose { }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Loading takes precedence over an error, and an error over playback. With none of the
        // three set, only the black background and any dialogs show.
        if (isLoadingStream) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(64.dp),
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = "Loading Stream...",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Preparing playback",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = channelTitle,
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (errorMessage != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "\uD83D\uDCE1",
                    modifier = Modifier.padding(bottom = 16.dp),
                    fontSize = 64.sp
                )
                Text(
                    text = "Server Temporarily Down",
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "We're working to restore service.\nPlease try again in a few moments.",
                    color = Color.White.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(24.dp))
                Button(
                    onClick = { showReportDialog = true },
                    modifier = Modifier.fillMaxWidth(0.7f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37))
                ) {
                    Text("Report Issue")
                }
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            isTestingForDialog = true
                            // The dialog is requested before testing so it appears as soon as
                            // results exist. The `finally` clears the testing flag even if the
                            // test throws.
                            showServerDialog = true
                            try {
                                allTestedServers = routingManager.testAllServers(apiService, channelId)
                            } finally {
                                isTestingForDialog = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(0.7f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFD4AF37))
                ) {
                    Text("Choose Server")
                }
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(0.7f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                ) {
                    Text("Go Back")
                }
            }
        } else if (workingUrl != null) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Keying on the URL discards and recreates the player whenever the server or
                // channel changes, so playback restarts from the new stream and no player state
                // carries over.
                key(workingUrl) {
                    VideoPlayerScreen(
                        workingUrl!!,
                        currentChannelTitle,
                        currentChannelId,
                        "live_channel",
                        currentChannelId,
                        showIcons,
                        { isVisible: Boolean ->
                            showIcons = isVisible
                            // The navigator follows the controls unless locked or manually closed
                            if (!isMenuLocked) {
                                // `quickNavManualCloseUntil` null means the navigator follows the
                                // controls. A timestamp keeps it closed until that time has
                                // passed, after which the override is cleared.
                                if (isVisible) {
                                    val now = System.currentTimeMillis()
                                    if (quickNavManualCloseUntil == null) {
                                        showQuickNavigator = true
                                    } else if (now > quickNavManualCloseUntil!!) {
                                        showQuickNavigator = true
                                        quickNavManualCloseUntil = null
                                    }
                                } else {
                                    showQuickNavigator = false
                                }
                            }
                            // Hiding the controls always closes both popups, whether or not the
                            // menu is locked.
                            if (!isVisible) {
                                showQuickPopup = false
                                showAnalyticsPopup = false
                            }
                        },
                        { tracker: UnifiedAnalyticsTracker -> analyticsTracker = tracker },
                        showQuickNavigator,
                        false,
                        onNextChannel = navigateChannelDown,
                        onPreviousChannel = navigateChannelUp,
                        onBack = onBack
                    )
                }

                if (showIcons) {
                    IconButton(
                        onClick = {
                            if (showQuickNavigator) {
                                showQuickNavigator = false
                                // Closing by hand also clears the lock, so the navigator can
                                // follow the controls again once the 3 minutes pass.
                                isMenuLocked = false
                                // Block auto-opening for 3 minutes
                                quickNavManualCloseUntil = System.currentTimeMillis() + 180_000
                                Log.d("LiveChannelPlayer", "v1.15.2: Manual close - unlocked and 3-minute override started")
                            } else {
                                showQuickNavigator = true
                                // Opening by hand drops any pending override immediately.
                                quickNavManualCloseUntil = null
                                Log.d("LiveChannelPlayer", "v1.15.2: Manual open - back to auto mode")
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 24.dp, top = 24.dp)
                    ) {
                        Icon(
                            imageVector = if (showQuickNavigator) Icons.Default.Close else Icons.Default.Menu,
                            contentDescription = if (showQuickNavigator) "Close Menu" else "Open Menu",
                            modifier = Modifier.size(32.dp),
                            tint = Color(0xFFD4AF37)
                        )
                    }
                }

                if (showIcons) {
                    if (showQuickPopup) {
                        // This is a transparent full-screen tap catcher that closes the popup. It
                        // is drawn before the button row and the popup, so those stay above it and
                        // still take taps.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { showQuickPopup = false }
                        )
                    }

                    Row(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Surface(
                            modifier = Modifier
                                .size(40.dp)
                                .clickable {
                                    showQuickPopup = !showQuickPopup
                                    Log.d("LiveChannelPlayer", "v1.14.0: Server popup toggled: $showQuickPopup")
                                },
                            shape = CircleShape,
                            color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                            tonalElevation = 4.dp
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("\uD83C\uDF10", fontSize = 18.sp)
                            }
                        }

                        Surface(
                            modifier = Modifier
                                .size(40.dp)
                                .clickable {
                                    showAnalyticsPopup = !showAnalyticsPopup
                                    Log.d("LiveChannelPlayer", "v1.14.0: Analytics popup toggled: $showAnalyticsPopup")
                                },
                            shape = CircleShape,
                            color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                            tonalElevation = 4.dp
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("\uD83D\uDCCA", fontSize = 18.sp)
                            }
                        }

                        Surface(
                            modifier = Modifier
                                .size(40.dp)
                                .clickable {
                                    showReportDialog = true
                                    Log.d("LiveChannelPlayer", "v1.14.0: Report dialog opened")
                                },
                            shape = CircleShape,
                            color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                            tonalElevation = 4.dp
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("\uD83D\uDEA9", fontSize = 18.sp)
                            }
                        }
                    }

                    if (currentServerInfo != null) {
                        ServerQuickInfoPopup(
                            showQuickPopup,
                            currentServerInfo!!,
                            currentQuickPing,
                            {
                                showQuickPopup = false
                                scope.launch {
                                    // Same sequence as the error screen's "Choose Server": the
                                    // quick popup closes first, then the dialog waits for results.
                                    isTestingForDialog = true
                                    showServerDialog = true
                                    try {
                                        allTestedServers = routingManager.testAllServers(apiService, channelId)
                                    } finally {
                                        isTestingForDialog = false
                                    }
                                }
                            },
                            { showQuickPopup = false },
                            Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 64.dp)
                        )
                    }

                    if (showAnalyticsPopup) {
                        // This catcher is drawn after the button row, so while the analytics popup
                        // is open a tap on those buttons only closes the popup.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { showAnalyticsPopup = false }
                        )
                    }

                    if (showAnalyticsPopup && analyticsTracker != null) {
                        // Collection happens only while the popup is shown and a tracker has been
                        // handed over by the player.
                        val metrics by analyticsTracker!!.currentMetrics.collectAsState()
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 64.dp)
                                .widthIn(min = 200.dp, max = 280.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
                            tonalElevation = 8.dp
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "\uD83D\uDCCA Analytics",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Divider(color = Color.White.copy(alpha = 0.2f))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        text = "\u2B07 Speed:",
                                        color = Color.White.copy(alpha = 0.7f),
                                        fontSize = 13.sp
                                    )
                                    // kbps ÷ 1000 gives Mbps: 2500 kbps shows as "2.50 Mbps".
                                    // `String.format` uses the default locale, so the decimal
                                    // separator may be a comma.
                                    Text(
                                        text = "${String.format("%.2f", metrics.currentSpeedKbps / 1000.0)} Mbps",
                                        color = Color(0xFFD4AF37),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        text = "\uD83D\uDCCA Avg Speed:",
                                        color = Color.White.copy(alpha = 0.7f),
                                        fontSize = 13.sp
                                    )
                                    Text(
                                        text = "${String.format("%.2f", metrics.avgSpeedKbps / 1000.0)} Mbps",
                                        color = Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        text = "\uD83D\uDCE6 Data:",
                                        color = Color.White.copy(alpha = 0.7f),
                                        fontSize = 13.sp
                                    )
                                    // Decimal megabytes: 12,345,678 bytes shows as "12.3 MB".
                                    Text(
                                        text = "${String.format("%.1f", metrics.bytesDownloaded / 1e6)} MB",
                                        color = Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        text = "\u23F1\uFE0F Buffering:",
                                        color = Color.White.copy(alpha = 0.7f),
                                        fontSize = 13.sp
                                    )
                                    Text(
                                        text = "${metrics.bufferingEvents}x",
                                        color = Color(if (metrics.bufferingEvents == 0) 0xFF4CAF50 else 0xFFFF5252),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }

                if (showQuickNavigator) {
                    QuickNavigatorPanel(
                        allCategories,
                        channelsInCategory,
                        selectedCategoryId,
                        currentChannelId,
                        isLoadingChannels,
                        { categoryId: String ->
                            selectedCategoryId = categoryId
                            loadChannelsForCategory(categoryId)
                        },
                        { newChannelId: Int, newTitle: String ->
                            val server = globalServerManager.getActiveServer()
                            currentChannelId = newChannelId
                            currentChannelTitle = newTitle
                            if (server != null) {
                                currentServerInfo = server.serverName
                                workingUrl = apiService.buildStreamUrl(server, newChannelId)
                            }
                        },
                        loadMoreChannels,
                        hasMoreChannels,
                        isMenuLocked,
                        {
                            isMenuLocked = !isMenuLocked
                            Log.d("LiveChannelPlayer", "v1.15.2: Menu lock toggled: $isMenuLocked")
                        },
                        modifier = Modifier.align(Alignment.CenterStart)
                    )
                }

                // The switcher is only drawn inside the playback branch and only with a non-empty
                // list. The countdown effect still runs on `showChannelSwitcher` alone.
                if (showChannelSwitcher && channelsInCategory.isNotEmpty()) {
                    ChannelSwitcher(
                        channelsInCategory,
                        currentChannelId,
                        focusedChannelIndex,
                        countdownSeconds,
                        { channel: StreamItem ->
                            if (channel.stream_id != currentChannelId) {
                                loadStream(channel.stream_id, channel.name)
                            }
                            showChannelSwitcher = false
                        },
                        { showChannelSwitcher = false },
                        Modifier.fillMaxSize()
                    )
                }
            }
        }

        if (showReportDialog) {
            ReportSelectionDialog(
                channelName = currentChannelTitle,
                remainingReports = reportManager.getRemainingReportsThisHour(apiService.getUsername() ?: ""),
                onDismiss = { showReportDialog = false },
                isSubmitting = isSubmittingReport,
                onReportSelected = { reportType: ReportType ->
                    showReportDialog = false

                    scope.launch {
                        isSubmittingReport = true
                        try {
                            val submitted = reportManager.submitReportToApi(
                                channelId = currentChannelId,
                                channelTitle = currentChannelTitle,
                                reportType = reportType,
                                streamUrl = workingUrl,
                                serverManager = globalServerManager,
                                analytics = analyticsTracker
                            )

                            // `false` from the manager is presented as saved for later sending,
                            // not as a failure.
                            if (submitted) {
                                reportResultTitle = "Report Successful!"
                                reportResultMessage = "Thank you for reporting.\nWe'll investigate soon."
                                reportResultIcon = "\u2705"
                                reportResultColor = Color(0xFF4CAF50)
                            } else {
                                reportResultTitle = "\u2705 Report Submitted"
                                reportResultMessage = "Report saved successfully!\nIt will be sent when you're back online."
                                reportResultIcon = "\u26A0\uFE0F"
                                reportResultColor = Color(0xFFFFC107)
                            }

                            showReportResultDialog = true

                        } catch (e: Exception) {
                            // Network-type exceptions, or any message containing "timeout", get
                            // the queued wording. Every other exception gets the saved wording.
                            // Both use the warning icon and colour.
                            if (e is java.net.SocketTimeoutException ||
                                e is java.net.UnknownHostException ||
                                e is java.net.ConnectException ||
                                e.message?.contains("timeout", ignoreCase = true) == true) {

                                reportResultTitle = "Report Timeout"
                                reportResultMessage = "Your report is queued and will be sent when you're back online.\nThank you!"

                            } else {
                                reportResultTitle = "Report Submitted"
                                reportResultMessage = "Your report has been saved successfully.\nThank you!"
                            }

                            reportResultIcon = "\u26A0\uFE0F"
                            reportResultColor = Color(0xFFFFC107)
                            showReportResultDialog = true
                        } finally {
                            isSubmittingReport = false
                        }
                    }
                }
            )
        }

        if (showReportResultDialog) {
            ReportResultDialog(
                title = reportResultTitle,
                message = reportResultMessage,
                icon = reportResultIcon,
                iconColor = reportResultColor,
                onDismiss = { showReportResultDialog = false }
            )
        }

        // The dialog stays hidden until at least one server has been tested. During a retest the
        // previous list stays visible alongside the testing flag.
        if (showServerDialog && allTestedServers.isNotEmpty()) {
            // `lastOption` is null in auto mode, because choosing auto clears
            // `lastSelectedServer`.
            val lastOption = if (lastSelectedServer != null) {
                allTestedServers.find {
                    it.serverName == lastSelectedServer!!.serverName && it.port == lastSelectedServer!!.port
                }
            } else {
                null
            }
            ServerSelectionDialog(
                allTestedServers,
                { option: TestedServerOption, shouldRemember: Boolean ->
                    userAutoModePreference = false
                    // A manual pick turns auto mode off, so later `loadStream` calls reuse this
                    // server by name and port while it keeps passing the test.
                    lastSelectedServer = option
                    rememberChoice = shouldRemember
                    // The choice is only persisted when "remember" is checked. Otherwise it lasts
                    // for this screen only.
                    if (shouldRemember) {
                        globalServerManager.saveServerPreference(channelId, option)
                    }
                    currentServerInfo = option.serverName
                    errorMessage = null
                    workingUrl = apiService.buildStreamUrl(option, channelId)
                    showServerDialog = false
                },
                {
                    // Auto mode plays the first tested entry. The stored preference is cleared
                    // only while "remember" is on.
                    val best = allTestedServers.firstOrNull()
                    userAutoModePreference = true
                    lastSelectedServer = null
                    if (rememberChoice) {
                        globalServerManager.clearServerPreference(channelId)
                    }
                    if (best != null) {
                        currentServerInfo = best.serverName
                        errorMessage = null
                        workingUrl = apiService.buildStreamUrl(best, channelId)
                    }
                    showServerDialog = false
                },
                {
                    scope.launch {
                        isTestingForDialog = true
                        try {
                            allTestedServers = routingManager.testAllServers(apiService, channelId)
                        } finally {
                            isTestingForDialog = false
                        }
                    }
                },
                {
                    // Back button closes dialog without playing
                    Log.d("LiveChannelPlayer", "Dialog dismissed (back button)")
                    showServerDialog = false
                },
                rememberChoice,
                { checked: Boolean -> rememberChoice = checked },
                isTestingForDialog,
                userAutoModePreference,
                lastOption
            )
        }
    }
}
