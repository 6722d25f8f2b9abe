/*
 * Builds and posts one analytics heartbeat. It refreshes the tracker's metrics and reads the
 * stored credentials, then assembles a nested payload of session, content, server, playback and
 * device data. The payload is serialized with the manager's Gson and posted asynchronously with a
 * bearer token. The manager supplies the context, HTTP client, route manager and server manager,
 * and the tracker supplies the session id and metrics snapshot. An exception while building the
 * request is logged and swallowed, so send never throws; the reply is handled by
 * HeartbeatResponseCallback.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.utils.DeviceInfoCollector
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class HeartbeatSender(
    private val tracker: UnifiedAnalyticsTracker,
    private val manager: HeartbeatManager,
    private val heartbeatType: String
) {
    fun send() {
        try {
            // Refreshed first, then read once, so every metrics field below comes from the same
            // snapshot.
            tracker.updateMetrics()
            val metrics = tracker.currentMetrics.value
            // May be null: each server field then falls back to a placeholder, the port to
            // ServerConfig.STREAMING_PORT and ping to 0.
            val currentServer = manager.globalServerManager.getCurrentLiveServer()

            val prefs = manager.context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
            val username = prefs.getString("username", null)
            val accessToken = prefs.getString("access_token", null)

            // Skip the heartbeat when credentials are missing
            if (username.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
                Log.w("HeartbeatManager", "No credentials available for heartbeat")
                return
            }

            val serverMap = mapOf(
                "name" to (currentServer?.serverName ?: "Unknown"),
                "server_id" to (currentServer?.serverId ?: "unknown"),
                "base_url" to (currentServer?.baseUrl ?: "unknown"),
                "port" to (currentServer?.port ?: ServerConfig.STREAMING_PORT),
                "ping_ms" to (currentServer?.latencyMs ?: 0),
                "selection_mode" to if (manager.globalServerManager.getManualSelection() != null) "manual" else "auto"
            )

            val metricsMap = mapOf(
                "duration_seconds" to (metrics.sessionDuration / 1000),
                "current_position_seconds" to (metrics.currentPositionMs / 1000),
                "bytes_downloaded" to metrics.bytesDownloaded,
                "current_speed_kbps" to metrics.currentSpeedKbps,
                "avg_speed_kbps" to metrics.avgSpeedKbps,
                "buffering_events" to metrics.bufferingEvents,
                "current_resolution" to metrics.currentResolution
            )

            val deviceInfo = DeviceInfoCollector.getDeviceInfo(manager.context)
            val deviceMap = mapOf(
                "model" to Build.MODEL,
                "network_type" to manager.getNetworkType(),
                "app_version" to "2.8.1",
                "device_id" to deviceInfo["android_id"],
                "os_version" to "Android ${Build.VERSION.RELEASE}"
            )

            // Nested maps become nested JSON objects when serialized; the timestamp is epoch
            // milliseconds at build time.
            val data = mapOf(
                "session_id" to tracker.sessionId,
                "username" to username,
                "timestamp" to System.currentTimeMillis(),
                "app_version" to "2.8.1",
                "player_version" to "AndroidXMedia3/1.2.1",
                "channel_id" to metrics.channelId,
                "content" to mapOf(
                    "type" to metrics.contentType,
                    "id" to metrics.contentId
                ),
                "server" to serverMap,
                "metrics" to metricsMap,
                "device" to deviceMap,
                "experience_score" to metrics.experienceScore,
                "heartbeat_type" to heartbeatType
            )

            val jsonBody = manager.gson.toJson(data)
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

            val baseUrl = manager.routeManager.getApiBaseUrl()
            // The base URL is fetched on each send, so a route change takes effect on the next
            // heartbeat.
            val heartbeatUrl = "$baseUrl/api/v1/analytics/heartbeat"

            Log.d("HeartbeatManager", "Sending $heartbeatType heartbeat to $heartbeatUrl")
            Log.d("HeartbeatManager", "Session: ${tracker.sessionId}, Duration: ${metrics.sessionDuration / 1000}s")

            val request = Request.Builder()
                .url(heartbeatUrl)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()

            // Runs on OkHttp's dispatcher; errors inside the callback are not caught by this try
            // block.
            manager.client.newCall(request).enqueue(HeartbeatResponseCallback())

        } catch (e: Exception) {
            // Build or serialization failures are only logged; this method does no retry.
            Log.e("HeartbeatManager", "Failed to send heartbeat", e)
        }
    }
}
