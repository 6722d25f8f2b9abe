/*
 * Does what loadTestedServers does: it fetches a channel's tested server options on the IO
 * dispatcher, stores them and opens the server dialog. It then also logs how many servers were
 * found.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTestedServersWithLog(
    apiService: ApiService,
    isTestingForDialog: MutableState<Boolean>,
    routingManager: LiveChannelRoutingManager,
    channelId: Int,
    allTestedServers: MutableState<List<TestedServerOption>>,
    showServerDialog: MutableState<Boolean>
) {
    isTestingForDialog.value = true
    val username = apiService.username ?: ""

    val allTested = withContext(Dispatchers.IO) {
        fetchTestedServers(routingManager, username, channelId)
    }
    allTestedServers.value = allTested
    isTestingForDialog.value = false
    showServerDialog.value = true
    // This is logged only after the state writes, so the count matches the list the dialog
    // receives.
    Log.d("LiveChannelPlayer", "\u2705 Opening server dialog with ${allTested.size} servers")
}
