package com.example.kayaliott.ui.screens

import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

/**
 * Tests all server combinations for the given user and channel.
 */
suspend fun fetchTestedServers(
    routingManager: LiveChannelRoutingManager,
    username: String,
    channelId: Int,
): List<TestedServerOption> = routingManager.testAllServerCombinations(username, channelId)
