package com.example.kayaliott.ui.screens

import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

/**
 * Returns whatever the routing manager's combination test yields, unchanged.
 */
internal suspend fun fetchTestedServers(
    routingManager: LiveChannelRoutingManager,
    username: String,
    channelId: Int
): List<TestedServerOption> {
    return routingManager.testAllServerCombinations(username, channelId)
}
