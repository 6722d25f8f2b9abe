/*
 * Fetches the live-server list once with the stored access token, then sends one stream request
 * per server/port pair in parallel and ranks the timed results as TestedServerOption entries.
 * findWorkingServer only takes the first reachable entry of that ranking. The list sits in a
 * companion field, so all instances share it, and clearCache() on any instance makes the next test
 * fetch it again. A failed fetch returns an empty list without caching it, so the following test
 * tries again.
 */
package com.example.kayaliott.network

import android.content.Context
import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Routing for live channels: tests every live server × port for a channel and orders them best
 * first (reachable, then by priority, then by latency). The list of live servers comes from the
 * main API and is kept until clearCache().
 */
class LiveChannelRoutingManager(context: Context) {
    companion object {
        private const val TAG = "LiveChannelRouting"
        /**
         * Used as both connect and read timeout, so a dead port costs each probe about 3 s per
         * phase at most.
         */
        private const val TEST_TIMEOUT_MS = 3000L

        /**
         * Volatile so a list written from one IO thread is seen by others; two first calls at once
         * may both fetch, and the later write stays.
         */
        @Volatile
        private var cachedServers: List<LiveServer>? = null
    }

    /** A live server as the API lists it; baseUrl has no port. */
    private data class LiveServer(
        @SerializedName("server_id") val serverId: String,
        val name: String,
        @SerializedName("base_url") val baseUrl: String,
        val ports: List<Int>,
        val priority: Int
    )

    /**
     * A missing servers field parses as null and is turned into an empty list below.
     */
    private data class LiveServersResponse(val success: Boolean, val servers: List<LiveServer>?)

    /** The first working server for a channel; streamingUrl includes the port. */
    data class WorkingServer(val serverName: String, val streamingUrl: String, val workingPort: Int?)

    /**
     * Supplies access_token for the list request and password for the stream URLs.
     */
    private val prefs = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
    private val routeManager = RouteConnectionManager.getInstance(context)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(TEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    fun clearCache() {
        cachedServers = null
    }

    private fun fetchServers(): List<LiveServer> {
        // A cached list returns without any network request.
        cachedServers?.let { return it }
        return try {
            val request = Request.Builder()
                .url("${routeManager.getApiBaseUrl()}/api/v1/live/servers")
                .addHeader("Authorization", "Bearer ${prefs.getString("access_token", null)}")
                .build()
            // execute() blocks the calling thread; here it only runs inside the Dispatchers.IO
            // block of testAllServerCombinations.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Live servers request failed: ${response.code}")
                    // A non-2xx answer returns empty and leaves the cache unset.
                    return emptyList()
                }
                // A missing or unparseable body makes fromJson return null or throw, and either
                // way the catch below yields an empty list.
                val servers = gson.fromJson(response.body?.string(), LiveServersResponse::class.java).servers ?: emptyList()
                // Only a parsed answer is cached, and that includes an empty server list.
                servers.also { cachedServers = it }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Live servers request failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Requests the channel's stream on every server × port at once; a 200 marks it reachable with
     * the time to the response headers as its latency.
     */
    suspend fun testAllServerCombinations(username: String, channelId: Int): List<TestedServerOption> =
        withContext(Dispatchers.IO) {
            // Without a stored password the URL gets an empty path segment in its place.
            val password = prefs.getString("password", null) ?: ""
            // awaitAll keeps the probe order, and the sort then puts reachable entries first, then
            // lower priority, then lower latency. For example, a reachable priority 1 at 400 ms
            // comes before a reachable priority 2 at 50 ms, and all unreachable entries come last.
            coroutineScope {
                // Two servers with ports [80, 8080] and [8000] give three pairs and therefore
                // three requests at once. Each blocking execute occupies its own IO thread.
                fetchServers().flatMap { server -> server.ports.map { port -> server to port } }
                    .map { (server, port) ->
                        async {
                            // A null latency is what marks the pair unreachable.
                            val latency = try {
                                // execute() returns once the headers are in and the body is never
                                // read, so the time covers connect plus headers. For example,
                                // 1,234,567,890 ns gives 1234 ms.
                                val start = System.nanoTime()
                                val request = Request.Builder()
                                    .url("${server.baseUrl}:$port/live/$username/$password/$channelId.ts")
                                    .build()
                                // Only a final 200 counts; any other status gives null.
                                client.newCall(request).execute().use { response ->
                                    if (response.code == 200) ((System.nanoTime() - start) / 1_000_000).toInt() else null
                                }
                            } catch (e: Exception) {
                                // Timeouts, refused connections and malformed URLs all count as
                                // unreachable.
                                null
                            }
                            TestedServerOption(server.serverId, server.name, server.baseUrl, port, server.priority, latency, latency != null)
                        }
                    }.awaitAll()
                    .sortedWith(compareBy({ !it.isReachable }, { it.priority }, { it.latencyMs ?: Int.MAX_VALUE }))
                    .also { Log.d(TAG, "Channel $channelId: ${it.count { o -> o.isReachable }}/${it.size} server ports reachable") }
            }
        }

    /**
     * Each call reruns every probe; only the server list is cached. The result is null when the
     * list is empty or nothing answered, and streamingUrl is just baseUrl:port with no path.
     */
    suspend fun findWorkingServer(username: String, channelId: Int): WorkingServer? =
        testAllServerCombinations(username, channelId).firstOrNull { it.isReachable }
            ?.let { WorkingServer(it.serverName, "${it.baseUrl}:${it.port}", it.port) }
}
