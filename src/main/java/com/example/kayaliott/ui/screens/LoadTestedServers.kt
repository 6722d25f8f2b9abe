/*
 * Marks testing as running, fetches the tested server options for one channel on the IO
 * dispatcher, then stores them in Compose state and opens the server dialog.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTestedServers(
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
    // The list is set before the dialog flag, so the dialog opens showing these results.
    allTestedServers.value = allTested
    isTestingForDialog.value = false
    showServerDialog.value = true
}
