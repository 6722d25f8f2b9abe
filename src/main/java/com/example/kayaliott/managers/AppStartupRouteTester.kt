package com.example.kayaliott.managers

import android.content.Context
import android.util.Log
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.network.LiveChannelRoutingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * At app start, tests the live servers in the background with the first live channel and makes
 * the best reachable one the auto-selected route, so the first channel opens without a test.
 */
class AppStartupRouteTester(
    private val context: Context,
    private val routingManager: LiveChannelRoutingManager,
    private val globalServerManager: GlobalServerManager
) {
    fun startBackgroundTesting() {
        val username = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE).getString("username", null)
        if (username == null) {
            Log.d("AppStartupRouteTester", "Not logged in, no server testing")
            return
        }
        // The default first page is what the live screens request too, so its cache entry stays right
        ApiService(context).getLiveChannels { result ->
            val channelId = result.getOrNull()?.data?.firstOrNull()?.stream_id ?: return@getLiveChannels
            CoroutineScope(Dispatchers.IO).launch {
                val best = routingManager.testAllServerCombinations(username, channelId).firstOrNull { it.isReachable }
                if (best != null) globalServerManager.setAutoSelectedRoute(best)
                Log.d("AppStartupRouteTester", "Startup test done: ${best?.serverName ?: "no server reachable"}")
            }
        }
    }
}
