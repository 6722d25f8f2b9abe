/*
 * Plays one series episode full-screen and lays a side panel over it for browsing the provider's
 * categories, series, seasons and episodes, with menu and report buttons and an error card. All
 * screen state sits in remembered mutable state holders. Launched effects fill them with the first
 * stream URL, the starting series' episodes, the category list and the chosen category's series,
 * and the player and panel callbacks update the same holders. Picking an episode replaces the URL,
 * and key(url) then rebuilds the player. The panel opens and closes with the player controls
 * unless it is locked or a manual close started a three-minute cooldown.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import kotlinx.coroutines.launch

// Gold accent colors for focus effects
private val RoyalGold = Color(0xFFD4AF37)
private val DarkGold = Color(0xFFB8860B)
/**
 * Colour of the "Error" heading on the error card.
 */
private val FireOrange = Color(0xFFFF6B35)

/**
 * Backdrop of the whole screen, and the content colour on the gold button and the report icon.
 */
private val RoyalBlack = Color(0xFF0A0A0A)

/**
 * The navigation parameters seed the remembered state only at first composition, so later changes
 * to episodeId or episodeTitle are not picked up. providerCode, seriesId and categoryId also key
 * the launched effects.
 */
@Composable
fun SeriesPlayerScreen(
    providerCode: String,
    categoryId: String,
    seriesId: Int,
    episodeId: String,
    episodeTitle: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Remembered, so one instance serves the whole screen: the first URL, the URLs of switched
    // episodes and the username for reports.
    val apiService = remember { ApiService(context) }
    val providerManager = remember { ProviderManager.getInstance(context) }
    // Coroutines launched here are cancelled when the screen leaves composition, so late loads
    // cannot write to a screen that is gone.
    val coroutineScope = rememberCoroutineScope()

    // Only the initial stream effect writes this. While true, the menu and report buttons stay
    // hidden.
    var isLoadingStream = remember { mutableStateOf(true) }
    // A null value shows the spinner instead of the player. A non-null value is the key that
    // recreates the player.
    var workingUrl = remember { mutableStateOf<String?>(null) }
    // A non-null value shows the error card over everything else. Only a failed initial episode
    // load sets it.
    var errorMessage = remember { mutableStateOf<String?>(null) }

    // Current episode state
    var currentEpisodeId = remember { mutableStateOf(episodeId) }
    // Shown as the player title and sent as the name in the report dialog.
    var currentEpisodeTitle = remember { mutableStateOf(episodeTitle) }
    val currentEpisode = remember { mutableStateOf<GeoEpisode?>(null) }
    // Series and category of the playing episode; they follow episodes chosen in the navigator
    val currentSeriesId = remember { mutableStateOf(seriesId) }
    // Passed to the panel as the playing category, separate from the category being browsed.
    val currentCategoryId = remember { mutableStateOf(categoryId) }

    // Quick Navigator states
    var showIcons = remember { mutableStateOf(true) }
    // Driven both by player control visibility and by the menu button.
    var showQuickNavigator = remember { mutableStateOf(false) }
    // Wall-clock deadline in milliseconds before which showing the controls does not reopen the
    // panel; null means no cooldown is running.
    var quickNavManualCloseUntil = remember { mutableStateOf<Long?>(null) }
    // While true, control visibility changes leave the panel exactly as it is.
    var isMenuLocked = remember { mutableStateOf(false) }
    // Filled in by the player through onTrackerCreated and handed to report submission; it stays
    // null until then.
    val analyticsTracker = remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }
    // Report system state
    val reportManager = remember { com.example.kayaliott.network.ChannelReportManager(context) }
    // The result fields below are written by submitSeriesEpisodeReport, which receives the holders
    // themselves.
    var showReportDialog = remember { mutableStateOf(false) }
    var isSubmittingReport = remember { mutableStateOf(false) }
    var showReportResultDialog = remember { mutableStateOf(false) }
    var reportResultTitle = remember { mutableStateOf("") }
    var reportResultMessage = remember { mutableStateOf("") }
    var reportResultIcon = remember { mutableStateOf("") }
    var reportResultColor = remember { mutableStateOf(Color.White) }

    // Series/episode navigator data
    val allCategories = remember { mutableStateOf<List<SeriesCategory>>(providerManager.getCategoriesForProvider(providerCode)) }
    // Null until a category is picked in the panel; the series load falls back to the categoryId
    // parameter.
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    // Keeps its previous list when a category lookup returns nothing.
    val seriesInCategory = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    val isLoadingSeriesList = remember { mutableStateOf(false) }

    // Episode navigation - episodes grouped by season
    val selectedSeriesId = remember { mutableStateOf<Int?>(null) }
    val allEpisodes = remember { mutableStateOf<List<GeoEpisode>>(emptyList()) }
    // Keyed by season_number. Each list keeps the order in which the API returned the episodes.
    val episodesBySeason = remember { mutableStateOf<Map<Int, List<GeoEpisode>>>(emptyMap()) }
    // Decides which season's episodes the panel lists. It is null until an episode load or the
    // user chooses one.
    val selectedSeasonNumber = remember { mutableStateOf<Int?>(null) }
    val isLoadingEpisodes = remember { mutableStateOf(false) }

    // Initialize episode stream
    LaunchedEffect(Unit) {
        // Runs once per composition of the screen. Later episode switches set workingUrl directly
        // and do not pass through here.
        isLoadingStream.value = true

        // Generate HLS URL for the episode
        val url = apiService.getEpisodeHlsUrl(currentEpisodeId.value)

        // Setting the URL swaps the spinner for the player. Clearing the flag reveals the menu and
        // report buttons.
        workingUrl.value = url
        isLoadingStream.value = false
    }

    // Load all episodes for the series
    LaunchedEffect(seriesId, providerCode) {
        // Raised before the launch. The finally block lowers it, so the spinner ends on success,
        // on an empty result and on failure alike.
        isLoadingEpisodes.value = true

        // Load episodes for current series
        coroutineScope.launch {
            println("SeriesPlayerScreen: Starting load episodes")
            println("SeriesPlayerScreen: providerCode=$providerCode, seriesId=$seriesId")

            // A separate ApiService built from the provider manager's context is used for this
            // load.
            val apiService = com.example.kayaliott.api.ApiService(providerManager.getContext())

            try {
                // Fetch episodes for this series
                val episodes = apiService.getProviderSeriesEpisodes(providerCode, seriesId)

                println("SeriesPlayerScreen: API returned ${episodes.size} episodes")

                // An empty result and a thrown exception both leave the panel with no seasons.
                if (episodes.isNotEmpty()) {
                    allEpisodes.value = episodes

                    // groupBy keeps the keys in order of first appearance. For episodes with
                    // seasons [2, 1, 2] the keys are [2, 1], not sorted.
                    val episodesBySeasonMap = episodes.groupBy { it.season_number }
                    episodesBySeason.value = episodesBySeasonMap

                    println("SeriesPlayerScreen: Episodes grouped by season: ${episodesBySeason.value.keys}")

                    // Find the current episode (if we know its episode_id)
                    episodes.find { it.episode_id == currentEpisodeId.value }?.let { episode ->
                        currentEpisode.value = episode
                        // Preselects the season of the playing episode so the panel opens on it.
                        selectedSeasonNumber.value = episode.season_number
                        println("SeriesPlayerScreen: Current episode loaded: ${episode.episode_id}, season: ${episode.season_number}")
                    }

                    // If no season is selected yet, select the first one
                    if (selectedSeasonNumber.value == null && episodesBySeasonMap.isNotEmpty()) {
                        // Reached only when the playing episode is absent from the list. With keys
                        // [2, 1] this picks season 2, the season of the first returned episode.
                        selectedSeasonNumber.value = episodesBySeasonMap.keys.first()
                        println("SeriesPlayerScreen: Selected first season: ${selectedSeasonNumber.value}")
                    }
                } else {
                    println("SeriesPlayerScreen: No episodes found for series")
                    // Clears any lists left from earlier, so the panel shows no stale episodes.
                    allEpisodes.value = emptyList()
                    episodesBySeason.value = emptyMap()
                }
            } catch (e: Exception) {
                // Any failure empties the panel as an empty result does, and the error view says so.
                println("SeriesPlayerScreen: Error loading episodes: ${e.message}")
                allEpisodes.value = emptyList()
                episodesBySeason.value = emptyMap()
                // The card's only action is Go Back, which calls onBack. The player keeps running
                // behind it.
                errorMessage.value = "Could not load the episodes of this series. Please try again."
            } finally {
                // Runs after both the success and the failure paths.
                isLoadingEpisodes.value = false
            }
        }
    }

    // Load categories when provider changes
    LaunchedEffect(providerCode) {
        // Re-reads the categories when providerCode changes. The initial value was already read
        // when the state was remembered.
        allCategories.value = providerManager.getCategoriesForProvider(providerCode)
    }

    // Load series when category changes
    LaunchedEffect(selectedCategoryId.value, categoryId, providerCode) {
        // Restarts whenever the panel's category choice, the starting category or the provider
        // changes.
        isLoadingSeriesList.value = true

        // Load series for selected category
        val targetCategoryId = selectedCategoryId.value ?: categoryId
        coroutineScope.launch {
            println("SeriesPlayerScreen: Starting load series in category")
            println("SeriesPlayerScreen: providerCode=$providerCode, categoryId=$targetCategoryId")
            // May return null. The current list is then kept and only the loading flag is cleared.
            val categoryWithSeries = providerManager.getCategoryWithSeries(providerCode, targetCategoryId)
            println("SeriesPlayerScreen: Found category: ${categoryWithSeries?.category_name}")
            println("SeriesPlayerScreen: Series count: ${categoryWithSeries?.series?.size ?: 0}")
            if (categoryWithSeries != null) {
                seriesInCategory.value = categoryWithSeries.series
                println("SeriesPlayerScreen: Series IDs: ${categoryWithSeries.series.take(10).map { it.series_id }}")
            }
            // Cleared whether or not the category was found.
            isLoadingSeriesList.value = false
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(RoyalBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // Video player
        val url = workingUrl.value
        // The screen shows either the player or a centred spinner, never both.
        if (url != null) {
            // Recreate the player whenever the stream URL changes
            key(url) {
                // Everything inside key(url) is thrown away and rebuilt when the URL changes. The
                // streamId falls back to 0 for non-numeric IDs: "123" gives 123, "abc" gives 0.
                VideoPlayerScreen(
                    streamUrl = url,
                    title = currentEpisodeTitle.value,
                    streamId = currentEpisodeId.value.toIntOrNull() ?: 0,
                    contentType = "series_episode",
                    seriesId = currentSeriesId.value,
                    isControlsVisible = showIcons.value, // Tie controls to menu state
                    onControlsVisibilityChange = { controlsVisible ->
                        showIcons.value = controlsVisible

                        if (!isMenuLocked.value) {
                            // Showing the controls may open the panel; hiding them always closes
                            // it unless the menu is locked.
                            if (controlsVisible) {
                                val now = System.currentTimeMillis()
                                // Example: a manual close at time T sets T+180000. Controls shown
                                // at T+60000 leave the panel closed. At T+200000 the panel opens
                                // and the deadline is cleared.
                                val manualCloseUntil = quickNavManualCloseUntil.value

                                // Open the navigator with the controls unless it was closed manually less than 3 minutes ago
                                if (manualCloseUntil == null) {
                                    // Player just appeared (not after manual close), open Quick Navigator panel
                                    showQuickNavigator.value = true
                                } else if (now > manualCloseUntil) {
                                    // 3 minutes have passed since manual close, open Quick Navigator panel
                                    showQuickNavigator.value = true
                                    // Clearing the deadline means the next appearance of the
                                    // controls opens the panel without a time check.
                                    quickNavManualCloseUntil.value = null
                                }
                            } else {
                                // Controls hidden: close the navigator too
                                showQuickNavigator.value = false
                            }
                        }
                    },
                    onTrackerCreated = { analyticsTracker.value = it },
                    onReportClick = null,
                    isQuickNavigatorVisible = showQuickNavigator.value,
                    isSeries = true,
                    isVpnBlocked = false,
                    onChannelChange = null,
                    onQuickNavigatorForChannelChange = null,
                    onBack = onBack
                )
            }
        } else {
            // Loading state
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = RoyalGold)
            }
        }

        // Quick series navigator panel
        if (showQuickNavigator.value) {
            // The panel gets both the playing IDs (current) and the browsed ones (selected), so it
            // can mark the playing series and episode while another is being browsed.
            com.example.kayaliott.ui.components.QuickSeriesNavigatorPanel(
                categories = allCategories.value,
                currentCategoryId = currentCategoryId.value,
                selectedCategoryId = selectedCategoryId.value,
                seriesInCategory = seriesInCategory.value,
                selectedSeriesId = selectedSeriesId.value,
                currentSeriesId = currentSeriesId.value,
                currentEpisodeId = currentEpisodeId.value,
                episodesBySeason = episodesBySeason.value,
                selectedSeasonNumber = selectedSeasonNumber.value,
                isLoadingSeriesList = isLoadingSeriesList.value,
                isLoadingEpisodes = isLoadingEpisodes.value,
                onCategorySelected = { newCategoryId ->
                    println("SeriesPlayerScreen: Switching to category $newCategoryId")
                    selectedCategoryId.value = newCategoryId
                    selectedSeriesId.value = null
                    selectedSeasonNumber.value = null
                    episodesBySeason.value = emptyMap()
                },
                onSeriesSelected = { newSeriesId ->
                    println("SeriesPlayerScreen: Switching to series $newSeriesId")
                    selectedSeriesId.value = newSeriesId
                    isLoadingEpisodes.value = true
                    coroutineScope.launch {
                        println("SeriesPlayerScreen: Starting load episodes for series")
                        println("SeriesPlayerScreen: providerCode=$providerCode, seriesId=$newSeriesId")

                        // Each series pick starts its own load with a fresh ApiService, so several
                        // loads can overlap.
                        val apiService = com.example.kayaliott.api.ApiService(providerManager.getContext())

                        try {
                            // Fetch episodes for this series
                            val episodes = apiService.getProviderSeriesEpisodes(providerCode, newSeriesId)
                            // Episodes of a series picked before another one are dropped; that one's load ends the spinner
                            if (selectedSeriesId.value != newSeriesId && selectedSeriesId.value != null) return@launch

                            println("SeriesPlayerScreen: API returned ${episodes.size} episodes")

                            if (episodes.isNotEmpty()) {
                                // Replaces the episodes of the previous series. A failed or empty
                                // load clears them instead.
                                allEpisodes.value = episodes

                                val episodesBySeasonMap = episodes.groupBy { it.season_number }
                                episodesBySeason.value = episodesBySeasonMap

                                println("SeriesPlayerScreen: Episodes grouped by season: ${episodesBySeason.value.keys}")

                                // Select the first season
                                if (episodesBySeasonMap.isNotEmpty()) {
                                    // Always picks the first season in the returned order, because
                                    // the playing episode need not belong to this series.
                                    selectedSeasonNumber.value = episodesBySeasonMap.keys.first()
                                    println("SeriesPlayerScreen: Selected first season: ${selectedSeasonNumber.value}")
                                }
                            } else {
                                println("SeriesPlayerScreen: No episodes found for series")
                                allEpisodes.value = emptyList()
                                episodesBySeason.value = emptyMap()
                            }
                        } catch (e: Exception) {
                            println("SeriesPlayerScreen: Error loading episodes: ${e.message}")
                            // Unlike the initial load, a failure here clears the lists but does
                            // not set errorMessage, so the player stays usable.
                            allEpisodes.value = emptyList()
                            episodesBySeason.value = emptyMap()
                        }

                        // Sits after the try/catch, so a load dropped at the early return does not
                        // lower the spinner.
                        isLoadingEpisodes.value = false
                    }
                },
                onSeasonSelected = { seasonNumber ->
                    selectedSeasonNumber.value = seasonNumber
                    println("SeriesPlayerScreen: Selected season $seasonNumber")
                },
                onEpisodeSelected = { newEpisode ->
                    println("SeriesPlayerScreen: Switching to episode ${newEpisode.episode_id}")
                    currentEpisodeId.value = newEpisode.episode_id
                    currentEpisodeTitle.value = newEpisode.title ?: "S${newEpisode.season_number}E${newEpisode.episode_number}"
                    currentEpisode.value = newEpisode
                    selectedSeasonNumber.value = newEpisode.season_number
                    // The panel lists the episodes of the series picked there, or else of the playing one
                    currentSeriesId.value = selectedSeriesId.value ?: currentSeriesId.value
                    currentCategoryId.value = selectedCategoryId.value ?: currentCategoryId.value

                    // Regenerate stream URL
                    val newUrl = apiService.getEpisodeHlsUrl(newEpisode.episode_id)
                    workingUrl.value = newUrl
                },
                isLocked = isMenuLocked.value,
                onLockToggle = {
                    isMenuLocked.value = !isMenuLocked.value
                    println("SeriesPlayerScreen: Menu lock toggled: ${isMenuLocked.value}")
                },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }

        // Menu icon to manually show/hide Quick Navigator
        if (showIcons.value && !isLoadingStream.value) {
            // Remembered inside the conditional, so the focus flag starts false again each time
            // the icons reappear.
            var isMenuFocused = remember { mutableStateOf(false) }
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .onFocusChanged { focusState ->
                        isMenuFocused.value = focusState.isFocused
                    }
                    .focusable()
                    .clickable {
                        // Toggle panel visibility immediately
                        if (showQuickNavigator.value) {
                            // Closing: Set 3-minute cooldown to prevent auto-open
                            showQuickNavigator.value = false
                            // 180_000 ms is three minutes. During that time the controls alone
                            // cannot reopen the panel.
                            quickNavManualCloseUntil.value = System.currentTimeMillis() + 180_000
                            println("SeriesPlayerScreen: Menu manually closed for 3 minutes")
                        } else {
                            // Opening: Clear cooldown to allow panel to open
                            showQuickNavigator.value = true
                            // Opening by hand cancels any cooldown, so later control changes
                            // manage the panel normally again.
                            quickNavManualCloseUntil.value = null
                            println("SeriesPlayerScreen: Menu manually opened")
                        }
                    }
                    .then(
                        if (isMenuFocused.value) {
                            // A gold border and a darker backdrop mark focus for remote or
                            // keyboard navigation.
                            Modifier.border(2.dp, RoyalGold, RoundedCornerShape(8.dp))
                        } else {
                            Modifier
                        }
                    ),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = if (isMenuFocused.value) 0.8f else 0.6f)
            ) {
                Box(
                    modifier = Modifier.padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The icon and its description follow the panel state: Close while it is open,
                    // Menu while it is closed.
                    Icon(
                        imageVector = if (showQuickNavigator.value) Icons.Default.Close else Icons.Default.Menu,
                        contentDescription = if (showQuickNavigator.value) "Close Navigator" else "Open Navigator",
                        tint = RoyalGold
                    )
                }
            }
        }

        // Report button (focusable)
        if (showIcons.value && !isLoadingStream.value) {
            // Same focus pattern as the menu button, shown on the opposite corner.
            var isReportFocused = remember { mutableStateOf(false) }
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .onFocusChanged { focusState ->
                        isReportFocused.value = focusState.isFocused
                    }
                    .focusable()
                    .clickable { showReportDialog.value = true }
                    .then(
                        if (isReportFocused.value) {
                            // A white ring on the gold circle marks focus.
                            Modifier.border(2.dp, Color.White, CircleShape)
                        } else {
                            Modifier
                        }
                    ),
                shape = CircleShape,
                color = if (isReportFocused.value) RoyalGold else RoyalGold.copy(alpha = 0.9f)
            ) {
                Box(
                    modifier = Modifier.padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Warning,
                        contentDescription = "Report",
                        tint = RoyalBlack,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }

        // Error message
        if (errorMessage.value != null) {
            // Drawn after the player, panel and buttons in the Box, so it sits on top of them in
            // the centre.
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1A1A1A).copy(alpha = 0.95f)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Error",
                        color = FireOrange,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Read again within the null check that guards this block.
                    Text(
                        text = errorMessage.value!!,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Offers only leaving the screen; there is no retry from here.
                    Button(
                        onClick = onBack,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = RoyalGold,
                            contentColor = RoyalBlack
                        )
                    ) {
                        Text("Go Back")
                    }
                }
            }
        }

        // Report Selection Dialog
        if (showReportDialog.value) {
            // Read each time the dialog is composed, so the remaining count shown stays current.
            val username = apiService.getUsername()
            val remainingReportsThisHour = reportManager.getRemainingReportsThisHour(username ?: "")

            // The dialog stays open during submission. isSubmitting tells it a report is in
            // flight.
            ReportSelectionDialog(
                channelName = currentEpisodeTitle.value,
                remainingReports = remainingReportsThisHour,
                onReportSelected = { reportType ->
                    isSubmittingReport.value = true
                    coroutineScope.launch {
                        // Receives the state holders rather than their values, so it can close the
                        // dialog, clear the submitting flag and fill in and show the result
                        // dialog.
                        submitSeriesEpisodeReport(
                            reportManager, reportType, currentEpisodeId, currentEpisodeTitle, analyticsTracker,
                            workingUrl, isSubmittingReport, showReportDialog, reportResultTitle,
                            reportResultMessage, reportResultIcon, reportResultColor, showReportResultDialog
                        )
                    }
                },
                onDismiss = { showReportDialog.value = false },
                isSubmitting = isSubmittingReport.value
            )
        }

        // Report Result Dialog
        if (showReportResultDialog.value) {
            // Shows the title, message, icon and colour that the report submission left in state.
            // Dismissing it only hides it.
            ReportResultDialog(
                title = reportResultTitle.value,
                message = reportResultMessage.value,
                icon = reportResultIcon.value,
                iconColor = reportResultColor.value,
                onDismiss = { showReportResultDialog.value = false }
            )
        }
    }
}
