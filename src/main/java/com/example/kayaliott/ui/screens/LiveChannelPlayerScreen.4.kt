package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.kayaliott.analytics.StreamingMetrics
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.utils.ServerNameMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Returns true on every path, so OK is always consumed and the switcher always closes, even when
 * the list is empty or the focused index is out of range.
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
        // Choosing the channel already playing skips the reload and only closes the switcher.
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
        autoTestServersForDialog(apiService, isTestingForDialog, routingManager, channelId, allTestedServers, showServerDialog)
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
    // The quick popup is hidden before the test coroutine starts, so it disappears at once rather
    // than after testing ends.
    showQuickPopup.value = false
    coroutineScope.launch {
        autoTestServersAndClose(apiService, isTestingForDialog, routingManager, channelId, allTestedServers, showServerDialog)
    }
}

private fun readStreamingMetrics(metrics: androidx.compose.runtime.State<StreamingMetrics>): StreamingMetrics {
    return metrics.value
}

private fun selectCategory(
    loadChannelsForCategory: (String) -> Unit,
    selectedCategoryId: MutableState<String>,
    categoryId: String
) {
    selectedCategoryId.value = categoryId
    loadChannelsForCategory(categoryId)
}

/**
 * Channel id and title are updated before any server lookup. If there is no current server or the
 * URL cannot be built, the new title shows while workingUrl and currentServerInfo keep the
 * previous stream.
 */
private fun switchToChannel(
    globalServerManager: GlobalServerManager,
    apiService: com.example.kayaliott.api.ApiService,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    workingUrl: MutableState<String>,
    currentServerInfo: MutableState<String>,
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
    analyticsTracker: MutableState<Any?>,
    workingUrl: MutableState<String>,
    showReportDialog: MutableState<Boolean>,
    reportResultTitle: MutableState<String>,
    reportResultMessage: MutableState<String>,
    reportResultIcon: MutableState<Any?>,
    reportResultColor: MutableState<Any?>,
    showReportResultDialog: MutableState<Boolean>,
    reportType: com.example.kayaliott.network.ReportType
) {
    // Set synchronously, before the coroutine is launched, so the submitting state is visible on
    // the very next frame.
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

private fun selectServerFromDialog(
    apiService: com.example.kayaliott.api.ApiService,
    channelId: Int,
    globalServerManager: GlobalServerManager,
    userAutoModePreference: MutableState<Boolean>,
    lastSelectedServer: MutableState<com.example.kayaliott.models.TestedServerOption?>,
    currentServerInfo: MutableState<String>,
    workingUrl: MutableState<String>,
    rememberChoice: MutableState<Boolean>,
    showServerDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    server: com.example.kayaliott.models.TestedServerOption,
    autoModeEnabled: Boolean
) {
    Log.d("LiveChannelPlayer", "User selected: ${server.serverName} Port ${server.port} (Auto: $autoModeEnabled)")
    // The mode preference and last selected server are recorded before the URL is built, so they
    // change even when the build fails.
    userAutoModePreference.value = autoModeEnabled
    lastSelectedServer.value = server
    val streamUrl = apiService.buildLiveStreamUrl(
        baseUrl = server.baseUrl, port = server.port, streamId = channelId
    )
    if (streamUrl != null) {
        val maskedName = ServerNameMapper.getMaskedName(
            serverType = server.serverName, port = server.port, priority = server.priority
        )
        currentServerInfo.value = maskedName
        workingUrl.value = streamUrl
        // The choice is written to the global manager only when rememberChoice is set. Otherwise
        // it applies to this player alone.
        if (rememberChoice.value) {
            if (autoModeEnabled) {
                // Manual selection is cleared before the auto route is set, so auto mode leaves no
                // manual choice stored.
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
        // A null stream URL is reported as an authentication error. The dialog closes on both
        // outcomes.
        errorMessage.value = "Authentication required. Please log in."
        showServerDialog.value = false
    }
}

private fun autoSelectFastestServer(
    allTestedServers: MutableState<List<com.example.kayaliott.models.TestedServerOption>>,
    apiService: com.example.kayaliott.api.ApiService,
    channelId: Int,
    globalServerManager: GlobalServerManager,
    userAutoModePreference: MutableState<Boolean>,
    lastSelectedServer: MutableState<com.example.kayaliott.models.TestedServerOption?>,
    currentServerInfo: MutableState<String>,
    workingUrl: MutableState<String>,
    rememberChoice: MutableState<Boolean>,
    showServerDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    // Unreachable servers are dropped. A reachable server with no latency sorts last through
    // Int.MAX_VALUE. For reachable latencies 120, null and 80, the server with 80 ms wins.
    val fastest = allTestedServers.value
        .filter { it.isReachable }
        .minByOrNull { it.latencyMs ?: Int.MAX_VALUE }
    // With no reachable server nothing changes, and the dialog stays open.
    if (fastest != null) {
        Log.d("LiveChannelPlayer", "Auto-selected fastest: ${fastest.serverName} Port ${fastest.port} (${fastest.latencyMs}ms)")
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
            // Unlike a manual pick, the fastest server is only ever stored as an auto route.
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

private fun launchRetestAllServers(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    apiService: com.example.kayaliott.api.ApiService,
    routingManager: com.example.kayaliott.network.LiveChannelRoutingManager,
    channelId: Int,
    isTestingForDialog: MutableState<Boolean>,
    allTestedServers: MutableState<List<com.example.kayaliott.models.TestedServerOption>>
) {
    Log.d("LiveChannelPlayer", "Re-testing all servers")
    // Retesting runs on Dispatchers.IO, while the dialog tests launch on the scope's own
    // dispatcher.
    coroutineScope.launch(Dispatchers.IO) {
        retestAllServers(apiService, routingManager, channelId, isTestingForDialog, allTestedServers)
    }
}

/**
 * Restart live channel player screen helper
 */
@Composable
private fun restartLiveChannelPlayerScreen(channelId: Int, channelTitle: String, onBack: () -> Unit) {
    // Composes a fresh LiveChannelPlayerScreen for the given channel, passing onBack through
    // unchanged.
    LiveChannelPlayerScreen(channelId = channelId, channelTitle = channelTitle, onBack = onBack)
}
