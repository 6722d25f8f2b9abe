package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.kayaliott.MainActivity
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.ErrorReportingManager
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.utils.QuickPingUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    quickPing: MutableState<Any?>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // With the popup hidden or no working URL, any updater left from an earlier run is stopped
    // here. In that case there is nothing to clean up on dispose.
    return if (isQuickPopupShown(showQuickPopup) && getWorkingUrl(workingUrl) != null) {
        val globalServer = globalServerManager.getCurrentLiveServer()
        if (globalServer != null) {
            val updater = QuickPingUpdater(globalServer)
            setQuickPingUpdater(quickPingUpdater, updater)
            updater.startUpdating()

            val job = scope.launch {
                quickPingJob(updater, quickPing)
            }

            // Stops polling, cancels the collector and clears the state when the popup closes or
            // the keys change. Without this the updater would keep running.
            effectScope.onDispose {
                updater.stopUpdating()
                job.cancel()
                setQuickPingUpdater(quickPingUpdater, null)
            }
        } else {
            // No live server means nothing was started, but an onDispose result is still required.
            effectScope.onDispose { }
        }
    } else {
        getQuickPingUpdater(quickPingUpdater)?.stopUpdating()
        setQuickPingUpdater(quickPingUpdater, null)
        effectScope.onDispose { }
    }
}

private fun loadChannelsForCategory(
    apiService: ApiService,
    isLoadingChannels: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    channelsInCategory: MutableState<List<StreamItem>>,
    hasMoreChannels: MutableState<Boolean>,
    categoryId: String
) {
    setLoadingChannels(isLoadingChannels, true)
    // The page is reset here, but the previous list and hasMoreChannels stay until the first page
    // arrives. On failure or an unsuccessful response they keep their old values.
    setCurrentPage(currentPage, 1)

    apiService.getLiveChannels(page = 1, categoryId = categoryId) { result ->
        // The result arrives off the main thread; state is updated on the main looper
        Handler(Looper.getMainLooper()).post {
            handleFirstPageResult(result, isLoadingChannels, categoryId, channelsInCategory, hasMoreChannels)
        }
    }
}

private fun handleFirstPageResult(
    result: Result<ContentResponse>,
    isLoadingChannels: MutableState<Boolean>,
    categoryId: String,
    channelsInCategory: MutableState<List<StreamItem>>,
    hasMoreChannels: MutableState<Boolean>
) {
    setLoadingChannels(isLoadingChannels, false)
    result.onSuccess { response ->
        if (response.success) {
            setChannelsInCategory(channelsInCategory, response.data)
            // Paging continues only if the first page had items.
            setHasMoreChannels(hasMoreChannels, response.data.isNotEmpty())
            Log.d("LiveChannelPlayer", "v1.15.2: Loaded ${response.data.size} channels for category $categoryId (page 1)")
        }
    }.onFailure { error ->
        Log.e("LiveChannelPlayer", "Failed to load channels: ${error.message}")
    }
}

private fun loadNextChannelPage(
    apiService: ApiService,
    selectedCategoryId: MutableState<String?>,
    isLoadingChannels: MutableState<Boolean>,
    hasMoreChannels: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    channelsInCategory: MutableState<List<StreamItem>>
) {
    // The loading flag is set before the request, so repeated calls return here until the result
    // arrives. This keeps at most one page request in flight.
    if (getSelectedCategoryId(selectedCategoryId) == null || isChannelsLoading(isLoadingChannels) || !getHasMoreChannels(hasMoreChannels)) {
        return
    }

    setLoadingChannels(isLoadingChannels, true)
    // currentPage advances only when a non-empty page comes back, so a failed or empty request
    // leaves it unchanged.
    val nextPage = getCurrentPage(currentPage) + 1

    apiService.getLiveChannels(
        page = nextPage,
        categoryId = getSelectedCategoryId(selectedCategoryId)!!
    ) { result ->
        Handler(Looper.getMainLooper()).post {
            handleNextPageResult(result, isLoadingChannels, nextPage, channelsInCategory, currentPage, hasMoreChannels)
        }
    }
}

private fun handleNextPageResult(
    result: Result<ContentResponse>,
    isLoadingChannels: MutableState<Boolean>,
    nextPage: Int,
    channelsInCategory: MutableState<List<StreamItem>>,
    currentPage: MutableState<Int>,
    hasMoreChannels: MutableState<Boolean>
) {
    // The flag is cleared on every outcome, including failure. Otherwise paging would stay
    // blocked.
    setLoadingChannels(isLoadingChannels, false)
    result.onSuccess { response ->
        if (response.success && response.data.isNotEmpty()) {
            setChannelsInCategory(channelsInCategory, getChannelsInCategory(channelsInCategory) + response.data)
            setCurrentPage(currentPage, nextPage)
            setHasMoreChannels(hasMoreChannels, response.data.isNotEmpty())
            Log.d("LiveChannelPlayer", "v1.15.2: Loaded ${response.data.size} more channels (page $nextPage)")
        } else {
            // An empty or unsuccessful page ends paging. Only a new category load resets the page
            // counter.
            setHasMoreChannels(hasMoreChannels, false)
            Log.d("LiveChannelPlayer", "v1.15.2: No more channels to load (page $nextPage)")
        }
    }.onFailure { error ->
        Log.e("LiveChannelPlayer", "Failed to load more channels: ${error.message}")
        // Failures also stop paging, so a failed page is not requested again automatically.
        setHasMoreChannels(hasMoreChannels, false)
    }
}

private fun loadStreamForChannel(
    scope: CoroutineScope,
    globalServerManager: GlobalServerManager,
    apiService: ApiService,
    errorReporter: ErrorReportingManager,
    isLoadingStream: MutableState<Boolean>,
    streamError: MutableState<String?>,
    currentServer: MutableState<Any?>,
    workingUrl: MutableState<String?>,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    userManualServer: MutableState<Any?>,
    userAutoModePreference: MutableState<Any?>,
    autoRouting: LiveChannelRoutingManager,
    allServers: MutableState<Any?>,
    showServerPopup: MutableState<Boolean>,
    channelId: Int,
    channelName: String
) {
    // The load runs in the caller's scope, so cancelling that scope cancels an unfinished stream
    // load.
    scope.launch {
        loadStreamJob(
            channelId, channelName, globalServerManager, apiService, errorReporter,
            isLoadingStream, streamError, currentServer, workingUrl,
            currentChannelId, currentChannelTitle, userManualServer,
            userAutoModePreference, autoRouting, allServers, showServerPopup
        )
    }
}

// Moves the switcher focus forward (wrapping), or opens the switcher if it is not shown.
private fun navigateSwitcherUp(
    onChannelSwitcherOpen: () -> Unit,
    showChannelSwitcher: MutableState<Boolean>,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    countdownSeconds: MutableState<Int>
) {
    if (isChannelSwitcherShown(showChannelSwitcher) && getChannelsInCategory(channelsInCategory).isNotEmpty()) {
        // Wraps forward past the end, e.g. with 5 channels index 4 becomes 0. Each move resets the
        // auto-close countdown to 10.
        setFocusedChannelIndex(focusedChannelIndex, (getFocusedChannelIndex(focusedChannelIndex) + 1) % getChannelsInCategory(channelsInCategory).size)
        setCountdownSeconds(countdownSeconds, 10)
        Log.d("LiveChannelPlayer", "v2.5.0: Navigate up to index ${getFocusedChannelIndex(focusedChannelIndex)}")
    } else {
        onChannelSwitcherOpen()
    }
}

// Moves the switcher focus backward (wrapping), or opens the switcher if it is not shown.
private fun navigateSwitcherDown(
    onChannelSwitcherOpen: () -> Unit,
    showChannelSwitcher: MutableState<Boolean>,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    countdownSeconds: MutableState<Int>
) {
    if (isChannelSwitcherShown(showChannelSwitcher) && getChannelsInCategory(channelsInCategory).isNotEmpty()) {
        // Adding size before the modulo keeps the result non-negative, since Kotlin's % keeps the
        // sign of a negative left side. With 5 channels index 0 becomes (0 - 1 + 5) % 5 = 4.
        setFocusedChannelIndex(focusedChannelIndex, (getFocusedChannelIndex(focusedChannelIndex) - 1 + getChannelsInCategory(channelsInCategory).size) % getChannelsInCategory(channelsInCategory).size)
        setCountdownSeconds(countdownSeconds, 10)
        Log.d("LiveChannelPlayer", "v2.5.0: Navigate down to index ${getFocusedChannelIndex(focusedChannelIndex)}")
    } else {
        onChannelSwitcherOpen()
    }
}

private fun selectFocusedChannel(
    loadStream: (Int, String) -> Unit,
    showChannelSwitcher: MutableState<Boolean>,
    channelsInCategory: MutableState<List<StreamItem>>,
    focusedChannelIndex: MutableState<Int>,
    currentChannelId: MutableState<Int>
) {
    if (isChannelSwitcherShown(showChannelSwitcher) && getChannelsInCategory(channelsInCategory).isNotEmpty()) {
        val channels = getChannelsInCategory(channelsInCategory)
        // The list can be replaced by a category load while the focus index stays the same, so the
        // index is checked against the current size. If it is out of range, the switcher stays
        // open.
        if (getFocusedChannelIndex(focusedChannelIndex) >= 0 && getFocusedChannelIndex(focusedChannelIndex) < channels.size) {
            val selectedChannel = channels[getFocusedChannelIndex(focusedChannelIndex)]
            // Picking the channel that is already playing only closes the switcher, without
            // reloading the stream.
            if (selectedChannel.stream_id != getCurrentChannelId(currentChannelId)) {
                Log.d("LiveChannelPlayer", "v2.5.0: Selecting channel: ${selectedChannel.name}")
                loadStream(selectedChannel.stream_id, selectedChannel.name)
            }
            setChannelSwitcherShown(showChannelSwitcher, false)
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
    if (isChannelSwitcherShown(showChannelSwitcher)) {
        // These are single static slots on MainActivity, so only one screen's handlers can be set
        // at a time.
        MainActivity.onSelectPressed = {
            onSwitcherSelect(loadStream, channelsInCategory, focusedChannelIndex, currentChannelId, showChannelSwitcher)
        }
        MainActivity.onBackPressed = {
            Log.d("LiveChannelPlayer", "v2.5.0: Back pressed - cancelling switcher")
            setChannelSwitcherShown(showChannelSwitcher, false)
            true
        }
    } else {
        MainActivity.onSelectPressed = null
        MainActivity.onBackPressed = null
    }
    // Handlers are cleared on dispose so they do not act on this screen's state after it leaves
    // composition.
    return effectScope.onDispose {
        MainActivity.onSelectPressed = null
        MainActivity.onBackPressed = null
    }
}
