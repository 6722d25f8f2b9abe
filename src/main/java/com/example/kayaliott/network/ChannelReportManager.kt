package com.example.kayaliott.network

import android.content.Context
import android.util.Log
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.TestedServerOption
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Sends viewers' reports about a channel, movie or episode (POST /api/v1/reports) with the stream
 * URL, the server in use, the content type, notes and a snapshot of the playback analytics.
 * At most [MAX_REPORTS_PER_HOUR] reports per user and hour are sent; a 429 from the server stops
 * reports for an hour as well. A report that cannot reach the server is queued and sent after the
 * next report that goes through.
 */
class ChannelReportManager(context: Context) {
    private val authPrefs = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
    private val prefs = context.getSharedPreferences("channel_reports", Context.MODE_PRIVATE)
    private val routeManager = RouteConnectionManager.getInstance(context)
    private val globalServerManager = GlobalServerManager.getInstance(context)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "ChannelReportManager"
        private const val MAX_REPORTS_PER_HOUR = 5
        private const val HOUR_MS = 60 * 60 * 1000L
        private const val KEY_QUEUE = "queued_reports"
    }

    /** The server's answer; only the texts are used. */
    private data class ReportResponse(val success: Boolean, val message: String?, val error: String?)

    /** Reports [username] may still send in the current hour. */
    fun getRemainingReportsThisHour(username: String): Int {
        val now = System.currentTimeMillis()
        if (prefs.getLong("limited_until_$username", 0L) > now) return 0
        return (MAX_REPORTS_PER_HOUR - reportTimes(username).count { now - it < HOUR_MS }).coerceAtLeast(0)
    }

    /**
     * Sends a report about [channelId] (a channel, movie or episode id, by [contentType]). The
     * server defaults to the current live server. Call from the player's thread: the analytics
     * snapshot is read there.
     */
    suspend fun submitReport(
        reportType: ReportType,
        channelId: Int,
        channelTitle: String?,
        analyticsTracker: UnifiedAnalyticsTracker?,
        notes: String? = null,
        contentType: String = "live",
        streamUrl: String? = null,
        serverCombination: TestedServerOption? = null
    ): ReportResult {
        val username = authPrefs.getString("username", null) ?: ""
        if (getRemainingReportsThisHour(username) == 0) {
            return ReportResult.RateLimited("You can send $MAX_REPORTS_PER_HOUR reports per hour. Please try again later.")
        }
        val server = serverCombination ?: globalServerManager.getCurrentLiveServer()
        val body = gson.toJson(
            mapOf(
                "report_type" to reportType.apiValue,
                "content_type" to contentType,
                "content_id" to channelId,
                "content_title" to channelTitle,
                "stream_url" to streamUrl,
                "server" to server?.let {
                    mapOf("name" to it.serverName, "server_id" to it.serverId, "base_url" to it.baseUrl, "port" to it.port)
                },
                "notes" to notes,
                "metrics" to analyticsTracker?.let {
                    mapOf(
                        "stream_quality" to it.getStreamQuality(),
                        "resolution" to it.getResolution(),
                        "latency_ms" to it.getPingLatency(),
                        "buffering" to it.isBuffering()
                    )
                }
            )
        )
        return withContext(Dispatchers.IO) {
            try {
                val (code, answer) = post(body)
                Log.d(TAG, "Report ${reportType.apiValue} for $contentType $channelId answered $code")
                when {
                    code in 200..299 -> {
                        val now = System.currentTimeMillis()
                        val times = reportTimes(username).filter { now - it < HOUR_MS } + now
                        prefs.edit().putString("reports_$username", gson.toJson(times)).apply()
                        sendQueuedReports()
                        ReportResult.Success(answer?.message ?: "Thank you for reporting. We'll investigate soon.")
                    }
                    code == 429 -> {
                        prefs.edit().putLong("limited_until_$username", System.currentTimeMillis() + HOUR_MS).apply()
                        ReportResult.RateLimited(answer?.error ?: "Too many reports. Please try again later.")
                    }
                    code == 401 -> ReportResult.AuthError("Your session has expired. Please log in again.")
                    else -> ReportResult.ServerError(answer?.error ?: "The server could not take the report (HTTP $code). Please try again later.")
                }
            } catch (e: IOException) {
                Log.w(TAG, "Report queued: ${e.message}")
                prefs.edit().putString(KEY_QUEUE, gson.toJson(queuedReports() + body)).apply()
                ReportResult.NetworkError("Report saved successfully! It will be sent when you're back online.")
            }
        }
    }

    /** POSTs one report body; returns the status code and the parsed answer, if any. */
    private fun post(body: String): Pair<Int, ReportResponse?> {
        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/reports")
            .header("Authorization", "Bearer ${authPrefs.getString("access_token", "")}")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            val answer = try {
                gson.fromJson(response.body?.string(), ReportResponse::class.java)
            } catch (e: Exception) {
                null
            }
            response.code to answer
        }
    }

    /** Sends queued reports in order until one is not accepted; the rest stay queued. */
    private fun sendQueuedReports() {
        val queued = queuedReports()
        var sent = 0
        try {
            while (sent < queued.size && post(queued[sent]).first in 200..299) sent++
        } catch (e: IOException) {
            Log.w(TAG, "Queued reports not sent: ${e.message}")
        }
        if (sent > 0) {
            prefs.edit().putString(KEY_QUEUE, gson.toJson(queued.drop(sent))).apply()
            Log.d(TAG, "Sent $sent queued report(s)")
        }
    }

    private fun queuedReports(): List<String> =
        prefs.getString(KEY_QUEUE, null)?.let { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) } ?: emptyList()

    private fun reportTimes(username: String): List<Long> =
        prefs.getString("reports_$username", null)?.let { gson.fromJson<List<Long>>(it, object : TypeToken<List<Long>>() {}.type) } ?: emptyList()
}
