/*
 * Builds the full-screen live TV player. It resolves a stream URL for a channel and plays it, then
 * layers category navigation, a timed channel switcher, server selection, analytics and issue
 * reporting on top. Screen state sits in remembered MutableState holders. Each holder is read
 * through a local delegate and also handed to top-level helpers, which write results back from
 * coroutines, main-looper callbacks or MainActivity key handlers. The stream URL keys the video
 * player, so every URL change restarts playback. Which layout shows depends on these flags:
 * loading wins over the error screen, and the error screen wins over playback.
 */
package com.example.kayaliott.ui.screens

import android.app.Activity
import android.os.Handler
import android.os.Looper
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.example.kayaliott.MainActivity
import com.example.kayaliott.analytics.StreamingMetrics
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.ContentResponse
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
import com.example.kayaliott.utils.QuickPingUpdater
import com.example.kayaliott.utils.ServerNameMapper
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
    // Keyed on Unit, so the flag is added once when the screen enters composition, and the
    // returned disposable runs only when it leaves. When the context is not an Activity, activity
    // is null: the flag step is skipped and WakeLockDisposable receives null.
    DisposableEffect(Unit) {
        // Prevent screen from sleeping/dimming while watching (window flags change on the UI thread)
        activity?.runOnUiThread { activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        Log.d("LiveChannelPlayer", "v2.4.2: Screen wake lock ON")

        // Allow screen to sleep when leaving
        WakeLockDisposable(activity)
    }
    // The service objects are remembered, so each recomposition reuses the same instances. They
    // are passed by reference into the helpers below rather than kept in state.
    val apiService = remember { ApiService(context) }
    val errorReporter = remember { ErrorReportingManager(context) }
    // globalServerManager holds the server choices that outlive one channel. switchToChannel reads
    // its current live server, and the dialog helpers write manual selections or auto routes into
    // it.
    val globalServerManager = remember { GlobalServerManager.getInstance(context) }
    val routingManager = remember { LiveChannelRoutingManager(context) }
    // This scope belongs to the composition. Every coroutine launched through it (stream loading,
    // server tests, reports, the ping job) is cancelled when the player leaves composition.
    val scope = rememberCoroutineScope()

    // Each value is kept as a named holder plus a delegated var. The var gives plain reads and
    // writes inside this composable, and the holder is what the top-level helpers receive so they
    // can write back later. The stream flag starts true, so the first frame shows the spinner
    // before loadStream has run.
    val isLoadingStreamState = remember { mutableStateOf(true) }
    var isLoadingStream by isLoadingStreamState
    // workingUrl is the URL handed to the player. Null means nothing is playable yet, which leaves
    // only the black background when no load or error is set either.
    val workingUrlState = remember { mutableStateOf<String?>(null) }
    var workingUrl by workingUrlState
    // A non-null errorMessage switches the screen to the error layout unless a load is still
    // running. For example, the dialog helpers set it when no stream URL can be built.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // Display name of the server in use, as produced by ServerNameMapper.getMaskedName. The quick
    // info popup is only composed while it is non-null, and a change of it re-runs the ping
    // effect.
    val currentServerInfoState = remember { mutableStateOf<String?>(null) }
    var currentServerInfo by currentServerInfoState
    val showServerDialogState = remember { mutableStateOf(false) }
    var showServerDialog by showServerDialogState
    // Results of the last server test. The server dialog needs this list to be non-empty as well
    // as showServerDialog, so raising the flag alone shows nothing.
    val allTestedServersState = remember { mutableStateOf<List<TestedServerOption>>(emptyList()) }
    var allTestedServers by allTestedServersState
    // Starts true, so a pick made in the server dialog is written to globalServerManager unless
    // the user unchecks the option. When false, a pick changes only the current playback.
    val rememberChoiceState = remember { mutableStateOf(true) }
    var rememberChoice by rememberChoiceState
    val isTestingForDialogState = remember { mutableStateOf(false) }  // Background dialog testing
    var isTestingForDialog by isTestingForDialogState

    // Auto mode toggle
    val userAutoModePreferenceState = remember { mutableStateOf(true) }
    var userAutoModePreference by userAutoModePreferenceState

    // Track last selected server option
    val lastSelectedServerState = remember { mutableStateOf<TestedServerOption?>(null) }
    var lastSelectedServer by lastSelectedServerState

    // Quick server info popup
    val showQuickPopupState = remember { mutableStateOf(false) }
    var showQuickPopup by showQuickPopupState
    // quickPingJob holds the one ping measurement in flight, so a newer one can cancel it.
    // currentQuickPing is its result and stays null until the first measurement finishes.
    var quickPingJob by remember { mutableStateOf<Job?>(null) }
    var currentQuickPing by remember { mutableStateOf<Int?>(null) }

    // showIcons follows the player's control visibility through the callback given to
    // VideoPlayerScreen. The overlay buttons, the popups and their tap catchers are only composed
    // while it is true.
    var showIcons by remember { mutableStateOf(true) }
    var showQuickNavigator by remember { mutableStateOf(false) }
    // Epoch milliseconds until which the navigator must not reopen by itself; null means no
    // override. A manual close sets it. A manual open clears it, and so does the first automatic
    // open after it has passed.
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) } // Prevent re-opening
    // While locked, control visibility changes no longer open or close the navigator. Closing the
    // navigator with the menu button also unlocks it.
    var isMenuLocked by remember { mutableStateOf(false) }

    // Analytics popup state (only used during playback)
    var showAnalyticsPopup by remember { mutableStateOf(false) }
    // Set by VideoPlayerScreen through its tracker callback. Until then the analytics popup has no
    // panel to show, only its tap catcher.
    val analyticsTrackerState = remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }
    var analyticsTracker by analyticsTrackerState

    // Report state: the selection dialog flag, its in-progress flag, and the title, message, icon
    // and color that the result dialog shows once a report finishes.
    val reportManager = remember { ChannelReportManager(context) }
    val showReportDialogState = remember { mutableStateOf(false) }
    var showReportDialog by showReportDialogState
    val isSubmittingReportState = remember { mutableStateOf(false) }
    var isSubmittingReport by isSubmittingReportState
    val showReportResultDialogState = remember { mutableStateOf(false) }
    var showReportResultDialog by showReportResultDialogState
    val reportResultTitleState = remember { mutableStateOf("") }
    var reportResultTitle by reportResultTitleState
    val reportResultMessageState = remember { mutableStateOf("") }
    var reportResultMessage by reportResultMessageState
    val reportResultIconState = remember { mutableStateOf("") }
    var reportResultIcon by reportResultIconState
    val reportResultColorState = remember { mutableStateOf(Color.White) }
    var reportResultColor by reportResultColorState
    // ===========================================
    // CHANNEL SWITCHING
    // ===========================================
    val allCategoriesState = remember { mutableStateOf<List<Category>>(emptyList()) }
    var allCategories by allCategoriesState
    val channelsInCategoryState = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var channelsInCategory by channelsInCategoryState
    val selectedCategoryIdState = remember { mutableStateOf<String?>(null) }
    var selectedCategoryId by selectedCategoryIdState
    val isLoadingCategoriesState = remember { mutableStateOf(false) }
    var isLoadingCategories by isLoadingCategoriesState
    val isLoadingChannelsState = remember { mutableStateOf(false) }
    var isLoadingChannels by isLoadingChannelsState
    // Seeded from the parameters once. remember has no key here, so a different channelId passed
    // to this composable later does not reset them; every channel change goes through these
    // holders instead.
    val currentChannelIdState = remember { mutableStateOf(channelId) }
    var currentChannelId by currentChannelIdState
    val currentChannelTitleState = remember { mutableStateOf(channelTitle) }
    var currentChannelTitle by currentChannelTitleState
    // 1-based number of the last page appended. loadNextChannelPage asks for currentPage + 1 and
    // only advances this after a non-empty page arrives.
    val currentPageState = remember { mutableStateOf(1) }
    var currentPage by currentPageState
    val hasMoreChannelsState = remember { mutableStateOf(true) }
    var hasMoreChannels by hasMoreChannelsState
    // focusedChannelIndex is a position in channelsInCategory, not a stream id. If the list is
    // replaced while the switcher is open, the same index names another channel.
    val showChannelSwitcherState = remember { mutableStateOf(false) }
    var showChannelSwitcher by showChannelSwitcherState
    val focusedChannelIndexState = remember { mutableStateOf(0) }
    var focusedChannelIndex by focusedChannelIndexState

    // Seconds left before the focused channel plays on its own. It is reset to 10 whenever the
    // switcher opens or its focus moves.
    var countdownSeconds by remember { mutableStateOf(10) }

    // Refresh the ping shown in the quick server popup while it is open
    DisposableEffect(showQuickPopup, currentServerInfo) {
        val url = workingUrl
        if (showQuickPopup && url != null) {
            quickPingJob?.cancel()
            quickPingJob = scope.launch {
                currentQuickPing = globalServerManager.measurePing(url)
            }
        }
        onDispose {
            quickPingJob?.cancel()
            quickPingJob = null
        }
    }

    // Loads the first page of channels for a category
    val loadChannelsForCategory: (String) -> Unit = { categoryId ->
        loadChannelsForCategory(
            apiService, isLoadingChannelsState, currentPageState, channelsInCategoryState, hasMoreChannelsState,
            categoryId
        )
    }

    // Appends the next page of channels for the selected category
    val loadMoreChannels: () -> Unit = {
        loadNextChannelPage(
            apiService, selectedCategoryIdState, isLoadingChannelsState, hasMoreChannelsState, currentPageState,
            channelsInCategoryState
        )
    }

    // Fetch all categories once when the player opens
    LaunchedEffect(Unit) {
        // The emptiness check keeps this Unit-keyed effect from fetching again once the list is
        // filled. loadCategories gets the initial channelId and the loadChannelsForCategory
        // lambda. That lambda's six-argument call resolves to the top-level function of the same
        // name and binds this screen's holders, so callers pass only a category id.
        if (allCategories.isEmpty()) {
            loadCategories(
                apiService, isLoadingCategoriesState, channelId, allCategoriesState, loadChannelsForCategory,
                selectedCategoryIdState, channelsInCategoryState, hasMoreChannelsState
            )
        }
    }

    // Resolves a working server for the channel and starts playback
    val loadStream: (Int, String) -> Unit = { newChannelId, newTitle ->
        // Plays on the global live server; only without one are all servers tested, and the
        // server dialog opens when any of them is reachable.
        loadStreamForChannel(
            scope, globalServerManager, apiService, errorReporter, isLoadingStreamState, errorMessageState,
            currentServerInfoState, workingUrlState, currentChannelIdState, currentChannelTitleState,
            lastSelectedServerState, userAutoModePreferenceState, routingManager, allTestedServersState,
            showServerDialogState, newChannelId, newTitle
        )
    }

    // Starts the channel the screen was opened with, once per entry into composition. It uses the
    // same loadStream lambda as the switcher, which launches loadChannelStream in the screen scope
    // with the loading, error, URL, server and dialog holders.
    LaunchedEffect(Unit) {
        loadStream(channelId, channelTitle)
    }

    // Countdown before auto-switching to the focused channel
    LaunchedEffect(showChannelSwitcher, focusedChannelIndex) {
        // Keyed on the open flag and the focused index. Moving the focus cancels the running loop
        // and starts a fresh 10-second count for the new channel, and closing the switcher cancels
        // it too.
        if (showChannelSwitcher) {
            countdownSeconds = 10
            val focusedChannel = channelsInCategory.getOrNull(focusedChannelIndex)
            // No countdown runs when the focused entry is the channel already playing, so the
            // switcher stays open until the user confirms, cancels or moves. Example: focus on
            // index 3 with a different stream id counts 10, 9, … 0, one second per step, and then
            // plays index 3.
            if (focusedChannel != null && focusedChannel.stream_id != currentChannelId) {
                while (countdownSeconds > 0) {
                    delay(1000L)
                    countdownSeconds--
                }
                // Both conditions are checked again after the wait. The delegated vars read the
                // current state, and the switcher may have been closed or the channel changed
                // during those ten seconds.
                if (showChannelSwitcher && focusedChannel.stream_id != currentChannelId) {
                    Log.d("LiveChannelPlayer", "v2.5.0: Auto-switching to ${focusedChannel.name}")
                    loadStream(focusedChannel.stream_id, focusedChannel.name)
                    showChannelSwitcher = false
                }
            }
        }
    }

    // Opens the switcher focused on the playing channel. It does nothing when the list is empty.
    // It only logs when the playing channel is absent from the list, for example after the
    // navigator loaded another category without switching channel.
    val openChannelSwitcher: () -> Unit = {
        if (channelsInCategory.isNotEmpty()) {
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

    // Up and down clamp at the ends of the list: up does nothing at index 0, and down does nothing
    // at the last index. While the switcher is closed, the first press only opens it at the
    // current channel without moving.
    val navigateChannelUp: () -> Unit = {
        if (!showChannelSwitcher) {
            openChannelSwitcher()
        } else if (focusedChannelIndex > 0) {
            focusedChannelIndex--
            countdownSeconds = 10
        }
    }

    // Given to the player as onNextChannel, while up is given as onPreviousChannel. Each move
    // resets the countdown to 10, and the index change also restarts the countdown effect.
    val navigateChannelDown: () -> Unit = {
        if (!showChannelSwitcher) {
            openChannelSwitcher()
        } else if (focusedChannelIndex < channelsInCategory.size - 1) {
            focusedChannelIndex++
            countdownSeconds = 10
        }
    }

    // Plays the focused channel unless it is already playing. Whenever the switcher is open it
    // gets closed, and getOrNull turns an out-of-range index into a plain close.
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

    // Clearing the flag is enough: the countdown and key handler effects are keyed on it and are
    // cancelled or re-run.
    val cancelChannelSwitch: () -> Unit = {
        if (showChannelSwitcher) {
            showChannelSwitcher = false
            Log.d("LiveChannelPlayer", "v2.5.0: Channel switcher cancelled")
        }
    }

    // Only logs the focused channel. It holds no resources, hence the empty onDispose.
    DisposableEffect(showChannelSwitcher, focusedChannelIndex) {
        if (showChannelSwitcher) {
            val focusedChannel = channelsInCategory.getOrNull(focusedChannelIndex)
            if (focusedChannel != null && focusedChannel.stream_id != currentChannelId) {
                Log.d("LiveChannelPlayer", "v2.5.0: Channel switcher focused on ${focusedChannel.name}")
            }
        }
        onDispose { }
    }

    // While the switcher is open, the remote's OK plays the focused channel and BACK closes it
    DisposableEffect(showChannelSwitcher) {
        // Re-runs whenever the switcher opens or closes. The helper sets the MainActivity select
        // and back handlers while the switcher is shown and clears them when it is hidden.
        switcherBackHandlerEffect(
            showChannelSwitcherState, loadStream, channelsInCategoryState, focusedChannelIndexState,
            currentChannelIdState, this
        )
    }

    // Children of this Box are drawn in order, so the dialogs declared last sit above the player
    // and every overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Exactly one main layout is chosen: loading wins over an error, and an error wins over a
        // playable URL. With none of them set, only the black background and any open dialogs
        // remain.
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
                    text = currentChannelTitle,
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (errorMessage != null) {
            // The error layout stays up as long as errorMessage is non-null and no load is
            // running. Its buttons open the report dialog, test the servers for the current
            // channel, or leave through onBack.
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
                // Only raises the flag. The report dialog is declared at the root, so it also
                // appears over this error layout.
                Button(
                    onClick = { showReportDialog = true },
                    modifier = Modifier.fillMaxWidth(0.7f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37))
                ) {
                    Text("Report Issue")
                }
                Spacer(modifier = Modifier.height(12.dp))
                // currentChannelId is read when the button is clicked, so the test targets the
                // channel last switched to rather than the one the screen opened with.
                OutlinedButton(
                    onClick = {
                        // The dialog opens once the servers have been tested for the channel on screen.
                        launchServerTestForDialog(
                            scope, apiService, isTestingForDialogState, routingManager, currentChannelId,
                            allTestedServersState, showServerDialogState
                        )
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
                // Keying on the URL disposes the old VideoPlayerScreen and composes a new one
                // whenever workingUrl changes, so a new channel or server starts a fresh player
                // instead of being handed to the running one. The non-null assertion holds because
                // this branch is only entered when workingUrl is non-null.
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
                                if (isVisible) {
                                    // Example: a manual close at time T sets the override to T +
                                    // 180000. Controls appearing at T + 60 s leave the navigator
                                    // closed, while controls appearing at T + 200 s open it and
                                    // clear the override.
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
                            // The popups close on every hide, locked or not, because their buttons
                            // disappear together with the icons.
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

                // The menu button toggles the navigator by hand. Closing also drops the lock and
                // starts the override that the visibility callback checks. Opening clears the
                // override, so automatic showing and hiding resume.
                if (showIcons) {
                    IconButton(
                        onClick = {
                            if (showQuickNavigator) {
                                showQuickNavigator = false
                                isMenuLocked = false
                                // Block auto-opening for 3 minutes
                                quickNavManualCloseUntil = System.currentTimeMillis() + 180_000
                                Log.d("LiveChannelPlayer", "v1.15.2: Manual close - unlocked and 3-minute override started")
                            } else {
                                showQuickNavigator = true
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

                // Overlay buttons and popups exist only while the player's controls are visible.
                // The hide callback also resets both popup flags, so they start closed the next
                // time.
                if (showIcons) {
                    if (showQuickPopup) {
                        // A full-screen transparent catcher without ripple: a tap anywhere outside
                        // the popup closes it. It is declared before the icon row, so the row's
                        // buttons lie above it and still receive taps.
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
                        // Each of the three round buttons only flips or raises a flag. The popup
                        // and dialog content is declared separately below and at the root.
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

                    // The popup is composed whenever a server name is known, and it receives
                    // showQuickPopup as its first argument. That flag, not this if, drives its
                    // visibility. The ping it shows is whatever the ping effect last stored.
                    if (currentServerInfo != null) {
                        ServerQuickInfoPopup(
                            showQuickPopup,
                            currentServerInfo!!,
                            currentQuickPing,
                            {
                                // Same sequence as the error screen's "Choose Server": the quick
                                // popup closes first, then the dialog opens with the results.
                                launchServerTestAndClose(
                                    scope, showQuickPopupState, apiService, isTestingForDialogState, routingManager,
                                    currentChannelId, allTestedServersState, showServerDialogState
                                )
                            },
                            { showQuickPopup = false },
                            Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 64.dp)
                        )
                    }

                    if (showAnalyticsPopup) {
                        // The same outside-tap catcher for the analytics panel. It is declared
                        // after the icon row, so it also covers the three buttons, and while the
                        // panel is open a tap on them closes the panel.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { showAnalyticsPopup = false }
                        )
                    }

                    // The panel needs a tracker. Before the player has reported one, only the
                    // catcher above is shown.
                    if (showAnalyticsPopup && analyticsTracker != null) {
                        // collectAsState subscribes to the tracker's metrics, so each new value
                        // recomposes the panel. The subscription ends when the panel leaves
                        // composition.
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
                                    // Speed arrives in kbps and is divided by 1000 for Mbps, so
                                    // 4500 kbps is shown as 4.50 Mbps.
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
                                    // Bytes are divided by one million, decimal megabytes:
                                    // 12,345,678 bytes reads as 12.3 MB.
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

                // In the navigator, picking a category stores its id before loading, so later
                // pages come from the new category. Picking a channel calls switchToChannel, which
                // reuses the current global live server with no server test and no loading screen.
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
                            switchToChannel(
                                globalServerManager, apiService, currentChannelIdState, currentChannelTitleState,
                                workingUrlState, currentServerInfoState, newChannelId, newTitle
                            )
                        },
                        loadMoreChannels,
                        hasMoreChannels,
                        isMenuLocked,
                        {
                            // The lock only affects the automatic show and hide in the visibility
                            // callback. The menu button still opens and closes the panel.
                            isMenuLocked = !isMenuLocked
                            Log.d("LiveChannelPlayer", "v1.15.2: Menu lock toggled: $isMenuLocked")
                        },
                        modifier = Modifier.align(Alignment.CenterStart)
                    )
                }

                // The switcher needs a non-empty list. Its select callback follows the same rule
                // as confirmChannelSwitch: load only a different channel, and close either way.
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

        // Declared at the root, so it can appear over the player or the error layout. The
        // remaining-report count is asked of reportManager on each recomposition while the dialog
        // is open.
        if (showReportDialog) {
            ReportSelectionDialog(
                channelName = currentChannelTitle,
                remainingReports = reportManager.getRemainingReportsThisHour(apiService.getUsername() ?: ""),
                onDismiss = { showReportDialog = false },
                isSubmitting = isSubmittingReport,
                onReportSelected = { reportType: ReportType ->
                    // The dialog shows its progress while the report is sent and closes with the
                    // backend's answer, which the result dialog then shows.
                    launchChannelReport(
                        scope, isSubmittingReportState, reportManager, globalServerManager, currentChannelIdState,
                        currentChannelTitleState, analyticsTrackerState, workingUrlState, showReportDialogState,
                        reportResultTitleState, reportResultMessageState, reportResultIconState,
                        reportResultColorState, showReportResultDialogState, reportType
                    )
                }
            )
        }

        // Shows the title, message, icon and color left by the report submission. It stays until
        // dismissed and does not depend on the selection dialog.
        if (showReportResultDialog) {
            ReportResultDialog(
                title = reportResultTitle,
                message = reportResultMessage,
                icon = reportResultIcon,
                iconColor = reportResultColor,
                onDismiss = { showReportResultDialog = false }
            )
        }

        // Needs tested results as well as the flag. The dialog's four callbacks pick a server,
        // pick the fastest reachable one, retest, or close without changing playback.
        if (showServerDialog && allTestedServers.isNotEmpty()) {
            // `lastOption` is the server last chosen here (or the global one the first load started
            // on), as found in the fresh results.
            val lastOption = if (lastSelectedServer != null) {
                // Example: if the last pick was server A on port P, the fresh entry with name A
                // and port P becomes lastOption. If the retest no longer lists A on P, lastOption
                // is null.
                allTestedServers.find {
                    it.serverName == lastSelectedServer!!.serverName && it.port == lastSelectedServer!!.port
                }
            } else {
                null
            }
            ServerSelectionDialog(
                allTestedServers,
                { option: TestedServerOption, autoMode: Boolean ->
                    // The Boolean is the dialog's auto mode. "Remember my choice" decides whether the
                    // pick is kept for the next channels as well.
                    selectServerFromDialog(
                        apiService, currentChannelId, globalServerManager, userAutoModePreferenceState,
                        lastSelectedServerState, currentServerInfoState, workingUrlState, rememberChoiceState,
                        showServerDialogState, errorMessageState, option, autoMode
                    )
                },
                {
                    autoSelectFastestServer(
                        allTestedServersState, apiService, currentChannelId, globalServerManager,
                        userAutoModePreferenceState, lastSelectedServerState, currentServerInfoState, workingUrlState,
                        rememberChoiceState, showServerDialogState, errorMessageState
                    )
                },
                {
                    launchRetestAllServers(
                        scope, apiService, routingManager, currentChannelId, isTestingForDialogState,
                        allTestedServersState
                    )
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

// State accessors: each property reads or writes the value of one MutableState
// holder used by the live channel player screen.

private var MutableState<Boolean>.isLoadingStream: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * These are extension properties on MutableState of a given type, so any holder of that type can
 * use any of them. The name only documents intent; each one reads or writes the same value field.
 */
private var MutableState<String?>.workingUrl: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.errorMessage: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.currentServerInfo: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showServerDialog: Boolean
    get() = value
    set(value) { this.value = value }

// Variables for server testing and selection
private var MutableState<List<TestedServerOption>>.allTestedServers: List<TestedServerOption>
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.rememberChoice: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isTestingForDialog: Boolean
    get() = value
    set(value) { this.value = value }

// Auto mode state
private var MutableState<Boolean>.userAutoModePreference: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<TestedServerOption?>.lastSelectedServer: TestedServerOption?
    get() = value
    set(value) { this.value = value }

// Quick ping popup variables
private var MutableState<Boolean>.showQuickPopup: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Holds the updater started by createQuickPingEffect, so the disposal, or a later pass with the
 * popup closed, can stop it.
 */
private var MutableState<QuickPingUpdater?>.quickPingUpdater: QuickPingUpdater?
    get() = value
    set(value) { this.value = value }

private var MutableState<Int?>.currentQuickPing: Int?
    get() = value
    set(value) { this.value = value }

// Animation state for icons
private var MutableState<Boolean>.showIcons: Boolean
    get() = value
    set(value) { this.value = value }

// Channel navigator variables
private var MutableState<Boolean>.showQuickNavigator: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Long?>.quickNavManualCloseUntil: Long?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isMenuLocked: Boolean
    get() = value
    set(value) { this.value = value }

// Analytics state
private var MutableState<Boolean>.showAnalyticsPopup: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<UnifiedAnalyticsTracker?>.analyticsTracker: UnifiedAnalyticsTracker?
    get() = value
    set(value) { this.value = value }

// Report dialog states
private var MutableState<Boolean>.showReportDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isSubmittingReport: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showReportResultDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.reportResultTitle: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.reportResultMessage: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.reportResultIcon: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Color>.reportResultColor: Color
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Category>>.allCategories: List<Category>
    get() = value
    set(value) { this.value = value }

// Variables for channels in the selected category
private var MutableState<List<StreamItem>>.channelsInCategory: List<StreamItem>
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.selectedCategoryId: String?
    get() = value
    set(value) { this.value = value }

// Loading states
private var MutableState<Boolean>.isLoadingCategories: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isLoadingChannels: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * The switcher helpers read currentChannelId to avoid reloading the channel that is already
 * playing.
 */
private var MutableState<Int>.currentChannelId: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.currentChannelTitle: String
    get() = value
    set(value) { this.value = value }

// Pagination variables
private var MutableState<Int>.currentPage: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.hasMoreChannels: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showChannelSwitcher: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Plain get and set wrappers over the focused-index and countdown holders. The switcher navigation
 * helpers call these in place of accessor properties.
 */
private fun getFocusedChannelIndex(focusedChannelIndex: MutableState<Int>): Int {
    return focusedChannelIndex.value
}

private fun setFocusedChannelIndex(focusedChannelIndex: MutableState<Int>, index: Int) {
    focusedChannelIndex.value = index
}

private fun getCountdownSeconds(countdownSeconds: MutableState<Int>): Int {
    return countdownSeconds.value
}

private fun setCountdownSeconds(countdownSeconds: MutableState<Int>, seconds: Int) {
    countdownSeconds.value = seconds
}

// Starts live ping updates while the quick popup is shown for a working stream, and stops them otherwise.
private fun createQuickPingEffect(
    globalServerManager: GlobalServerManager,
    scope: CoroutineScope,
    showQuickPopup: MutableState<Boolean>,
    workingUrl: MutableState<String?>,
    quickPingUpdater: MutableState<QuickPingUpdater?>,
    quickPing: MutableState<Int?>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // Updates start only when the popup is open, a URL is playing and the manager has a current
    // live server. With no such server, the effect does nothing and disposes as a no-op.
    return if (showQuickPopup.showQuickPopup && workingUrl.workingUrl != null) {
        val globalServer = globalServerManager.getCurrentLiveServer()
        if (globalServer != null) {
            // The updater is stored before it starts, so the dispose block, or a later pass with
            // the popup closed, can reach it.
            val updater = QuickPingUpdater(globalServer)
            quickPingUpdater.quickPingUpdater = updater
            updater.startUpdating()

            // collectQuickPings runs in the screen scope with the updater and the quickPing
            // holder. Its job is cancelled together with stopping the updater.
            val job = scope.launch {
                collectQuickPings(updater, quickPing)
            }

            // Disposal order: stop the updater, cancel the collector, then drop the stored
            // reference, so the next effect starts from null.
            effectScope.onDispose {
                updater.stopUpdating()
                job.cancel()
                quickPingUpdater.quickPingUpdater = null
            }
        } else {
            effectScope.onDispose { }
        }
    } else {
        // When the popup is closed or nothing is playing, any updater still stored from an earlier
        // pass is stopped and dropped here.
        quickPingUpdater.quickPingUpdater?.stopUpdating()
        quickPingUpdater.quickPingUpdater = null
        effectScope.onDispose { }
    }
}

/**
 * Starts page 1 of a category. The loading flag and page reset are set synchronously before the
 * request, so loadNextChannelPage stays blocked until the first page is applied and paging
 * restarts from page 1.
 */
private fun loadChannelsForCategory(
    apiService: ApiService,
    isLoadingChannels: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    channelsInCategory: MutableState<List<StreamItem>>,
    hasMoreChannels: MutableState<Boolean>,
    categoryId: String
) {
    isLoadingChannels.isLoadingChannels = true
    currentPage.currentPage = 1

    apiService.getLiveChannels(page = 1, categoryId = categoryId) { result ->
        // The result arrives off the main thread; state is updated on the main looper
        Handler(Looper.getMainLooper()).post {
            handleFirstPageResult(result, isLoadingChannels, categoryId, channelsInCategory, hasMoreChannels)
        }
    }
}

/**
 * Applies page 1 of a category. The loading flag is cleared for every outcome. Only a successful
 * response replaces the list, so a response with success false or a failed call leaves the
 * previous channels in place.
 */
private fun handleFirstPageResult(
    result: Result<ContentResponse>,
    isLoadingChannels: MutableState<Boolean>,
    categoryId: String,
    channelsInCategory: MutableState<List<StreamItem>>,
    hasMoreChannels: MutableState<Boolean>
) {
    isLoadingChannels.isLoadingChannels = false
    result.onSuccess { response ->
        if (response.success) {
            channelsInCategory.channelsInCategory = response.data
            // An empty first page turns paging off at once. A non-empty one lets
            // loadNextChannelPage ask for page 2.
            hasMoreChannels.hasMoreChannels = response.data.isNotEmpty()
            Log.d("LiveChannelPlayer", "v1.15.2: Loaded ${response.data.size} channels for category $categoryId (page 1)")
        }
    }.onFailure { error ->
        Log.e("LiveChannelPlayer", "Failed to load channels: ${error.message}")
    }
}

/**
 * Appends the next page of the selected category. It returns at once when no category is selected,
 * when a load is running (page 1 and later pages share the flag), or when paging is off.
 */
private fun loadNextChannelPage(
    apiService: ApiService,
    selectedCategoryId: MutableState<String?>,
    isLoadingChannels: MutableState<Boolean>,
    hasMoreChannels: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    channelsInCategory: MutableState<List<StreamItem>>
) {
    if (selectedCategoryId.selectedCategoryId == null || isLoadingChannels.isLoadingChannels || !hasMoreChannels.hasMoreChannels) {
        return
    }

    isLoadingChannels.isLoadingChannels = true
    // Example: after page 2 has been appended, currentPage is 2 and page 3 is requested.
    // currentPage becomes 3 only once that page arrives with data.
    val nextPage = currentPage.currentPage + 1

    apiService.getLiveChannels(
        page = nextPage,
        categoryId = selectedCategoryId.selectedCategoryId!!
    ) { result ->
        Handler(Looper.getMainLooper()).post {
            handleNextPageResult(result, isLoadingChannels, nextPage, channelsInCategory, currentPage, hasMoreChannels)
        }
    }
}

/**
 * Applies a later page. A successful non-empty page is appended and becomes currentPage. An empty
 * page, a response with success false, or a failed call turns paging off. Only a successful first
 * page in handleFirstPageResult turns it back on.
 */
private fun handleNextPageResult(
    result: Result<ContentResponse>,
    isLoadingChannels: MutableState<Boolean>,
    nextPage: Int,
    channelsInCategory: MutableState<List<StreamItem>>,
    currentPage: MutableState<Int>,
    hasMoreChannels: MutableState<Boolean>
) {
    isLoadingChannels.isLoadingChannels = false
    result.onSuccess { response ->
        if (response.success && response.data.isNotEmpty()) {
            // + builds a new list, so the holder receives a new value and readers recompose.
            channelsInCategory.channelsInCategory = channelsInCategory.channelsInCategory + response.data
            currentPage.currentPage = nextPage
            hasMoreChannels.hasMoreChannels = response.data.isNotEmpty()
            Log.d("LiveChannelPlayer", "v1.15.2: Loaded ${response.data.size} more channels (page $nextPage)")
        } else {
            hasMoreChannels.hasMoreChannels = false
            Log.d("LiveChannelPlayer", "v1.15.2: No more channels to load (page $nextPage)")
        }
    }.onFailure { error ->
        Log.e("LiveChannelPlayer", "Failed to load more channels: ${error.message}")
        hasMoreChannels.hasMoreChannels = false
    }
}

/**
 * The parameter names differ from the composable's: streamError is errorMessage, currentServer is
 * currentServerInfo, userManualServer is lastSelectedServer, autoRouting is the routing manager,
 * allServers is allTestedServers, and showServerPopup is showServerDialog. loadChannelStream runs
 * in the given scope, so the caller returns immediately.
 */
private fun loadStreamForChannel(
    scope: CoroutineScope,
    globalServerManager: GlobalServerManager,
    apiService: ApiService,
    errorReporter: ErrorReportingManager,
    isLoadingStream: MutableState<Boolean>,
    streamError: MutableState<String?>,
    currentServer: MutableState<String?>,
    workingUrl: MutableState<String?>,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    userManualServer: MutableState<TestedServerOption?>,
    userAutoModePreference: MutableState<Boolean>,
    autoRouting: LiveChannelRoutingManager,
    allServers: MutableState<List<TestedServerOption>>,
    showServerPopup: MutableState<Boolean>,
    channelId: Int,
    channelName: String
) {
    scope.launch {
        loadChannelStream(
            channelId, channelName, globalServerManager, apiService, errorReporter,
            isLoadingStream, streamError, currentServer, workingUrl,
            currentChannelId, currentChannelTitle, userManualServer,
            userAutoModePreference, autoRouting, allServers, showServerPopup
        )
    }
}

// Moves the switcher focus forward (wrapping), or opens the switcher if it is not shown.
private fun navigateSwitcherDown(
    onChannelSwitcherOpen: () -> Unit,
    showChannelSwitcher: MutableState<Boolean>,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    countdownSeconds: MutableState<Int>
) {
    // Wraps at both ends with a modulo. Example with 5 channels: from index 4, down gives (4 + 1)
    // % 5 = 0. Each move resets the countdown to 10. A closed switcher or an empty list calls the
    // opener instead.
    if (showChannelSwitcher.showChannelSwitcher && channelsInCategory.channelsInCategory.isNotEmpty()) {
        setFocusedChannelIndex(focusedChannelIndex, (getFocusedChannelIndex(focusedChannelIndex) + 1) % channelsInCategory.channelsInCategory.size)
        setCountdownSeconds(countdownSeconds, 10)
        Log.d("LiveChannelPlayer", "v2.5.0: Navigate down to index ${getFocusedChannelIndex(focusedChannelIndex)}")
    } else {
        onChannelSwitcherOpen()
    }
}

// Moves the switcher focus backward (wrapping), or opens the switcher if it is not shown.
private fun navigateSwitcherUp(
    onChannelSwitcherOpen: () -> Unit,
    showChannelSwitcher: MutableState<Boolean>,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    countdownSeconds: MutableState<Int>
) {
    if (showChannelSwitcher.showChannelSwitcher && channelsInCategory.channelsInCategory.isNotEmpty()) {
        // Adding the list size before the modulo keeps the result non-negative: from index 0 with
        // 5 channels, (0 - 1 + 5) % 5 = 4.
        setFocusedChannelIndex(focusedChannelIndex, (getFocusedChannelIndex(focusedChannelIndex) - 1 + channelsInCategory.channelsInCategory.size) % channelsInCategory.channelsInCategory.size)
        setCountdownSeconds(countdownSeconds, 10)
        Log.d("LiveChannelPlayer", "v2.5.0: Navigate up to index ${getFocusedChannelIndex(focusedChannelIndex)}")
    } else {
        onChannelSwitcherOpen()
    }
}

/**
 * Plays the focused channel unless it is already playing. The switcher is closed only when the
 * index lies within the list; an index outside it leaves the switcher open.
 */
private fun selectFocusedChannel(
    loadStream: (Int, String) -> Unit,
    showChannelSwitcher: MutableState<Boolean>,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    currentChannelId: MutableState<Int>
) {
    if (showChannelSwitcher.showChannelSwitcher && channelsInCategory.channelsInCategory.isNotEmpty()) {
        val channels = channelsInCategory.channelsInCategory
        if (getFocusedChannelIndex(focusedChannelIndex) >= 0 && getFocusedChannelIndex(focusedChannelIndex) < channels.size) {
            val selectedChannel = channels[getFocusedChannelIndex(focusedChannelIndex)]
            if (selectedChannel.stream_id != currentChannelId.currentChannelId) {
                Log.d("LiveChannelPlayer", "v2.5.0: Selecting channel: ${selectedChannel.name}")
                loadStream(selectedChannel.stream_id, selectedChannel.name)
            }
            showChannelSwitcher.showChannelSwitcher = false
        }
    }
}

// Routes the remote's select and back keys to the channel switcher while it is shown.
private fun switcherBackHandlerEffect(
    showChannelSwitcher: MutableState<Boolean>,
    loadStream: (Int, String) -> Unit,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    currentChannelId: MutableState<Int>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // The handlers are class-level properties of MainActivity and reach this screen through the
    // captured holders. The back handler only closes the switcher and does not call onBack.
    if (showChannelSwitcher.showChannelSwitcher) {
        MainActivity.onSelectPressed = {
            handleChannelSwitcherOk(loadStream, channelsInCategory, focusedChannelIndex, currentChannelId, showChannelSwitcher)
        }
        MainActivity.onBackPressed = {
            Log.d("LiveChannelPlayer", "v2.5.0: Back pressed - cancelling switcher")
            showChannelSwitcher.showChannelSwitcher = false
            true
        }
    } else {
        // Both are cleared when the switcher is hidden, so this screen sets select and back
        // handlers only while the switcher is shown.
        MainActivity.onSelectPressed = null
        MainActivity.onBackPressed = null
    }
    return ClearSelectBackHandlersOnDispose()
}

/**
 * Returns true and closes the switcher whether or not the index is valid. Only a valid index that
 * points at a channel other than the playing one triggers loadStream.
 */
private fun handleChannelSwitcherOk(
    loadStream: (Int, String) -> Unit,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    currentChannelId: MutableState<Int>,
    showChannelSwitcher: MutableState<Boolean>
): Boolean {
    if (channelsInCategory.value.isNotEmpty() &&
        focusedChannelIndex.value in channelsInCategory.value.indices) {
        val selectedChannel = channelsInCategory.value[focusedChannelIndex.value]
        if (selectedChannel.stream_id != currentChannelId.value) {
            Log.d("LiveChannelPlayer", "v2.5.0: OK pressed - selecting ${selectedChannel.name}")
            loadStream(selectedChannel.stream_id, selectedChannel.name)
        }
        showChannelSwitcher.value = false
        return true
    }
    showChannelSwitcher.value = false
    return true
}

/**
 * Runs loadTestedServers in the given scope. It receives the testing flag, the results list and
 * the dialog flag for the channel passed in.
 */
private fun launchServerTestForDialog(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    apiService: com.example.kayaliott.api.ApiService,
    isTestingForDialog: MutableState<Boolean>,
    routingManager: com.example.kayaliott.network.LiveChannelRoutingManager,
    channelId: Int,
    allTestedServers: MutableState<List<com.example.kayaliott.models.TestedServerOption>>,
    showServerDialog: MutableState<Boolean>
) {
    coroutineScope.launch {
        loadTestedServers(apiService, isTestingForDialog, routingManager, channelId, allTestedServers, showServerDialog)
    }
}

private fun launchServerTestAndClose(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    showQuickPopup: MutableState<Boolean>,
    apiService: com.example.kayaliott.api.ApiService,
    isTestingForDialog: MutableState<Boolean>,
    routingManager: com.example.kayaliott.network.LiveChannelRoutingManager,
    channelId: Int,
    allTestedServers: MutableState<List<com.example.kayaliott.models.TestedServerOption>>,
    showServerDialog: MutableState<Boolean>
) {
    // The quick popup is closed synchronously, before the test coroutine starts, so it is already
    // gone while the servers are still being tested.
    showQuickPopup.value = false
    coroutineScope.launch {
        loadTestedServersWithLog(apiService, isTestingForDialog, routingManager, channelId, allTestedServers, showServerDialog)
    }
}

/**
 * Returns the current value of a metrics State. Reading .value during composition subscribes the
 * caller to later changes.
 */
private fun readStreamingMetrics(metrics: androidx.compose.runtime.State<StreamingMetrics>): StreamingMetrics {
    return metrics.value
}

private fun selectCategory(
    loadChannelsForCategory: (String) -> Unit,
    selectedCategoryId: MutableState<String?>,
    categoryId: String
) {
    // The id is stored before the load starts, so loadNextChannelPage, which reads
    // selectedCategoryId, pages through the new category.
    selectedCategoryId.value = categoryId
    loadChannelsForCategory(categoryId)
}

/**
 * Switches channel on the server already in use. It takes the current live server from
 * globalServerManager, builds the URL for the new stream id, and sets workingUrl, which re-keys
 * the player. Unlike loadStream, it launches nothing, leaves the loading and error flags alone,
 * and runs no server test.
 */
private fun switchToChannel(
    globalServerManager: GlobalServerManager,
    apiService: com.example.kayaliott.api.ApiService,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    workingUrl: MutableState<String?>,
    currentServerInfo: MutableState<String?>,
    newChannelId: Int,
    newChannelName: String
) {
    Log.d("LiveChannelPlayer", "v1.15.2: Switching to channel: $newChannelName (ID: $newChannelId)")
    currentChannelId.value = newChannelId
    currentChannelTitle.value = newChannelName
    val currentServer = globalServerManager.getCurrentLiveServer()
    if (currentServer != null) {
        val streamUrl = apiService.buildLiveStreamUrl(
            baseUrl = currentServer.baseUrl,
            port = currentServer.port,
            streamId = newChannelId
        )
        if (streamUrl != null) {
            workingUrl.value = streamUrl
            // The shown server name is derived from type, port and priority by ServerNameMapper,
            // the same mapping the dialog helpers use.
            val maskedName = ServerNameMapper.getMaskedName(
                serverType = currentServer.serverName,
                port = currentServer.port,
                priority = currentServer.priority
            )
            currentServerInfo.value = maskedName
            android.util.Log.i("LiveChannelPlayer", "✅ Switched to channel $newChannelName: $streamUrl")
        } else {
            android.util.Log.e("LiveChannelPlayer", "❌ Failed to build URL for channel $newChannelId")
        }
    } else {
        android.util.Log.e("LiveChannelPlayer", "❌ No global server available for channel switch")
    }
}

private fun selectChannelFromSwitcher(
    loadStream: (Int, String) -> Unit,
    currentChannelId: MutableState<Int>,
    showChannelSwitcher: MutableState<Boolean>,
    channel: StreamItem
) {
    // Only switch if it's a different channel
    if (channel.stream_id != currentChannelId.value) {
        loadStream(channel.stream_id, channel.name)
    }

    // Close the channel switcher
    showChannelSwitcher.value = false
}

private fun launchChannelReport(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isSubmittingReport: MutableState<Boolean>,
    reportManager: com.example.kayaliott.network.ChannelReportManager,
    globalServerManager: GlobalServerManager,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    analyticsTracker: MutableState<com.example.kayaliott.analytics.UnifiedAnalyticsTracker?>,
    workingUrl: MutableState<String?>,
    showReportDialog: MutableState<Boolean>,
    reportResultTitle: MutableState<String>,
    reportResultMessage: MutableState<String>,
    reportResultIcon: MutableState<String>,
    reportResultColor: MutableState<androidx.compose.ui.graphics.Color>,
    showReportResultDialog: MutableState<Boolean>,
    reportType: com.example.kayaliott.network.ReportType
) {
    // The submitting flag is raised before the launch, so the dialog shows progress in the same
    // frame as the click. submitChannelReport receives every holder it reports from or into, from
    // the channel and tracker to the result dialog fields.
    isSubmittingReport.value = true
    coroutineScope.launch {
        submitChannelReport(
            reportManager, reportType, globalServerManager, currentChannelId,
            currentChannelTitle, analyticsTracker, workingUrl, isSubmittingReport,
            showReportDialog, reportResultTitle, reportResultMessage,
            reportResultIcon, reportResultColor, showReportResultDialog
        )
    }
}

/**
 * Applies a server picked in the dialog. The mode and the pick are recorded first, even when no
 * URL can be built. With rememberChoice on, auto mode clears any manual selection and stores the
 * server as the auto route, while manual mode stores it as the manual selection. With
 * rememberChoice off, only this playback changes.
 */
private fun selectServerFromDialog(
    apiService: com.example.kayaliott.api.ApiService,
    channelId: Int,
    globalServerManager: GlobalServerManager,
    userAutoModePreference: MutableState<Boolean>,
    lastSelectedServer: MutableState<com.example.kayaliott.models.TestedServerOption?>,
    currentServerInfo: MutableState<String?>,
    workingUrl: MutableState<String?>,
    rememberChoice: MutableState<Boolean>,
    showServerDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    server: com.example.kayaliott.models.TestedServerOption,
    autoModeEnabled: Boolean
) {
    Log.d("LiveChannelPlayer", "User selected: ${server.serverName} Port ${server.port} (Auto: $autoModeEnabled)")
    userAutoModePreference.value = autoModeEnabled
    lastSelectedServer.value = server
    // A null URL is treated as a missing login: the error text is set and the dialog closed. The
    // error layout then replaces playback, because it is checked before workingUrl.
    val streamUrl = apiService.buildLiveStreamUrl(
        baseUrl = server.baseUrl, port = server.port, streamId = channelId
    )
    if (streamUrl != null) {
        val maskedName = ServerNameMapper.getMaskedName(
            serverType = server.serverName, port = server.port, priority = server.priority
        )
        currentServerInfo.value = maskedName
        workingUrl.value = streamUrl
        if (rememberChoice.value) {
            if (autoModeEnabled) {
                globalServerManager.clearManualSelection()
                globalServerManager.setAutoSelectedRoute(server)
                Log.d("LiveChannelPlayer", "✅ Auto mode enabled: Cleared manual selection, using auto route: $maskedName")
            } else {
                globalServerManager.setManualSelection(server)
                Log.d("LiveChannelPlayer", "✅ Manual mode: Saved selection: $maskedName")
            }
        }
        showServerDialog.value = false
    } else {
        errorMessage.value = "Authentication required. Please log in."
        showServerDialog.value = false
    }
}

/**
 * Picks the reachable server with the lowest latency; a missing latency counts as Int.MAX_VALUE,
 * so any measured server wins. Example: A reachable at 120 ms, B reachable with no latency, and C
 * unreachable at 80 ms gives A. When nothing is reachable, the function does nothing and the
 * dialog stays open.
 */
private fun autoSelectFastestServer(
    allTestedServers: MutableState<List<com.example.kayaliott.models.TestedServerOption>>,
    apiService: com.example.kayaliott.api.ApiService,
    channelId: Int,
    globalServerManager: GlobalServerManager,
    userAutoModePreference: MutableState<Boolean>,
    lastSelectedServer: MutableState<com.example.kayaliott.models.TestedServerOption?>,
    currentServerInfo: MutableState<String?>,
    workingUrl: MutableState<String?>,
    rememberChoice: MutableState<Boolean>,
    showServerDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val fastest = allTestedServers.value
        .filter { it.isReachable }
        .minByOrNull { it.latencyMs ?: Int.MAX_VALUE }
    if (fastest != null) {
        Log.d("LiveChannelPlayer", "Auto-selected fastest: ${fastest.serverName} Port ${fastest.port} (${fastest.latencyMs}ms)")
        // Auto mode is recorded as on in every case here. Only the globalServerManager update
        // below depends on rememberChoice.
        userAutoModePreference.value = true
        lastSelectedServer.value = fastest
        val streamUrl = apiService.buildLiveStreamUrl(
            baseUrl = fastest.baseUrl, port = fastest.port, streamId = channelId
        )
        if (streamUrl != null) {
            val maskedName = ServerNameMapper.getMaskedName(
                serverType = fastest.serverName, port = fastest.port, priority = fastest.priority
            )
            currentServerInfo.value = maskedName
            workingUrl.value = streamUrl
            if (rememberChoice.value) {
                globalServerManager.clearManualSelection()
                globalServerManager.setAutoSelectedRoute(fastest)
                Log.d("LiveChannelPlayer", "✅ Auto mode: Cleared manual selection, using auto route: $maskedName")
            }
            showServerDialog.value = false
        } else {
            errorMessage.value = "Authentication required. Please log in."
            showServerDialog.value = false
        }
    }
}

/**
 * The retest runs on Dispatchers.IO with the testing flag and the results list. It is not given
 * showServerDialog, so this path neither opens nor closes the dialog.
 */
private fun launchRetestAllServers(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    apiService: com.example.kayaliott.api.ApiService,
    routingManager: com.example.kayaliott.network.LiveChannelRoutingManager,
    channelId: Int,
    isTestingForDialog: MutableState<Boolean>,
    allTestedServers: MutableState<List<com.example.kayaliott.models.TestedServerOption>>
) {
    Log.d("LiveChannelPlayer", "Re-testing all servers")
    coroutineScope.launch(Dispatchers.IO) {
        testServersForDialog(apiService, routingManager, channelId, isTestingForDialog, allTestedServers)
    }
}

/**
 * Restart live channel player screen helper
 */
@Composable
private fun restartLiveChannelPlayerScreen(channelId: Int, channelTitle: String, onBack: () -> Unit) {
    // Composes a fresh LiveChannelPlayerScreen with the given arguments. The screen's remembered
    // state belongs to this call site.
    LiveChannelPlayerScreen(channelId = channelId, channelTitle = channelTitle, onBack = onBack)
}
