/*
 * Fills the server list for the selection dialog by testing every server combination for one
 * channel, with isTestingForDialog set true during the work.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

/**
 * Test all servers for the current channel when user opens server selection dialog.
 */
suspend fun testServersForDialog(
    apiService: ApiService,
    routingManager: LiveChannelRoutingManager,
    channelId: Int,
    isTestingForDialog: MutableState<Boolean>,
    allTestedServers: MutableState<List<TestedServerOption>>
) {
    isTestingForDialog.value = true
    // A missing username is passed on as an empty string instead of stopping early, unlike
    // loadChannelStream.
    val username = apiService.username ?: ""

    val servers = routingManager.testAllServerCombinations(username, channelId)
    allTestedServers.value = servers

    isTestingForDialog.value = false
}
