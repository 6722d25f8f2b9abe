/*
 * Resolves a playable live URL for one channel and publishes the outcome through Compose
 * MutableState holders the caller owns. It first resets the loading, error, server label and URL
 * state and records the channel. It then asks GlobalServerManager for the current live server, and
 * when one exists it builds the URL from that server's base URL, port and channel id. Without one
 * it tests all server combinations on the IO dispatcher, stores the results and raises the server
 * dialog when any of them is reachable. Failures become a user message, and the no-server and
 * unexpected cases also send an error report; cancellation is rethrown untouched.
 */
package com.example.kayaliott.ui.screens

import android.util.Log

import androidx.compose.runtime.MutableState

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.ErrorReportingManager
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.utils.ServerNameMapper

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load channel stream using global server or test all servers as fallback.
 */
suspend fun loadChannelStream(
    channelId: Int,
    channelTitle: String,
    globalServerManager: GlobalServerManager,
    apiService: ApiService,
    errorReporter: ErrorReportingManager,
    isLoadingStream: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    currentServerInfo: MutableState<String?>,
    workingUrl: MutableState<String?>,
    currentChannelId: MutableState<Int>,
    currentChannelTitle: MutableState<String>,
    lastSelectedServer: MutableState<TestedServerOption?>,
    userAutoModePreference: MutableState<Boolean>,
    routingManager: LiveChannelRoutingManager,
    allTestedServers: MutableState<List<TestedServerOption>>,
    showServerDialog: MutableState<Boolean>
) {
    Log.d("LiveChannelPlayer", "v1.20.0: Loading channel $channelId ($channelTitle)")
    // The reset runs before any suspension, so the screen shows loading with no leftover error,
    // label or URL from the previous channel while the work runs.
    isLoadingStream.value = true
    errorMessage.value = null
    currentServerInfo.value = null
    workingUrl.value = null

    // Track current channel
    currentChannelId.value = channelId
    currentChannelTitle.value = channelTitle

    try {
        // Use global server if available
        val globalServer = globalServerManager.getCurrentLiveServer()

        if (globalServer != null) {
            Log.i("LiveChannelPlayer", "✅ Using global server: ${globalServer.serverName} Port ${globalServer.port}")

            // Initialize lastSelectedServer and userAutoModePreference if not set
            if (lastSelectedServer.value == null) {
                // Seeding happens only while lastSelectedServer is null, so a server set earlier
                // is kept across channel changes.
                lastSelectedServer.value = globalServer
                // Determine if user was in auto mode based on manualSelection
                userAutoModePreference.value = (globalServerManager.getManualSelection() == null)
            }

            // Build URL with global server
            val streamUrl = apiService.buildLiveStreamUrl(
                globalServer.baseUrl,
                globalServer.port,
                channelId
            )

            // A null URL from buildLiveStreamUrl is treated as not logged in, giving the same
            // message the fallback path shows for an empty username.
            if (streamUrl != null) {
                val maskedServerName = ServerNameMapper.getMaskedName(
                    globalServer.serverName,
                    globalServer.port,
                    globalServer.priority
                )
                // The label shown is the masked name derived from server name, port and priority,
                // not the raw server name.
                currentServerInfo.value = maskedServerName
                workingUrl.value = streamUrl
                isLoadingStream.value = false
                Log.d("LiveChannelPlayer", "✅ Stream ready: $streamUrl (using $maskedServerName)")
            } else {
                errorMessage.value = "Authentication required. Please log in."
                isLoadingStream.value = false
            }
        } else {
            // No global server available, test all servers as fallback
            Log.w("LiveChannelPlayer", "⚠️ No global server available, testing now...")

            // A null username becomes empty, which leads to the authentication message without
            // running any test.
            val username = apiService.username ?: ""
            if (username.isNotEmpty()) {
                // Run the server test on the IO dispatcher
                val servers = withContext(Dispatchers.IO) {
                    routingManager.testAllServerCombinations(username, channelId)
                }
                // Results are stored whatever their reachability, and loading is cleared before
                // branching, so each outcome below leaves isLoadingStream false.
                allTestedServers.value = servers
                isLoadingStream.value = false

                if (servers.isNotEmpty()) {
                    // Only the existence of a reachable entry matters here; no label or URL is
                    // set, so workingUrl stays null on this path.
                    val fastestWorking = servers.firstOrNull { it.isReachable }
                    if (fastestWorking != null) {
                        showServerDialog.value = true
                    } else {
                        errorMessage.value = "No servers available. Please check your internet connection."
                        errorReporter.reportStreamError(
                            errorType = "ALL_SERVERS_FAILED",
                            errorCode = null,
                            errorMessage = "No working servers for channel $channelId (fallback test)",
                            serverInfo = null,
                            channelId = channelId,
                            username = username
                        )
                    }
                } else {
                    // An empty result list gets the same message and ALL_SERVERS_FAILED report as
                    // a list with no reachable entry.
                    errorMessage.value = "No servers available. Please check your internet connection."
                    errorReporter.reportStreamError(
                        errorType = "ALL_SERVERS_FAILED",
                        errorCode = null,
                        errorMessage = "No working servers for channel $channelId (fallback test)",
                        serverInfo = null,
                        channelId = channelId,
                        username = username
                    )
                }
            } else {
                // Unlike the no-server cases, a missing username sends no error report.
                errorMessage.value = "Authentication required. Please log in."
                isLoadingStream.value = false
            }
        }
    } catch (e: CancellationException) {
        // The caller left (screen closed or another channel asked for): nothing failed, so nothing is shown or reported.
        throw e
    } catch (e: Exception) {
        // Any other exception from either branch lands here; loading is cleared so the screen does not
        // stay in the loading state.
        Log.e("LiveChannelPlayer", "❌ Exception loading stream: ${e.message}")
        // A generic message is shown instead of e.message, which goes only to the log and the
        // report.
        errorMessage.value = "An error occurred. Please try again."
        isLoadingStream.value = false

        // Report error
        // serverInfo is whatever label was set before the exception, so it may be null.
        errorReporter.reportStreamError(
            errorType = "UNKNOWN_ERROR",
            errorCode = null,
            errorMessage = "Exception loading stream: ${e.message}",
            serverInfo = currentServerInfo.value,
            channelId = channelId,
            username = apiService.username
        )
    }
}
