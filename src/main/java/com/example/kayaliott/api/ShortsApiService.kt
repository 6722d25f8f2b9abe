/*
 * Wraps the HTTP endpoints of a short-video backend, reading the base URL from
 * RouteConnectionManager at the start of each call. startSession must succeed first. It stores the
 * session and user ids that getShortsFeed, getVideoSegments, getMp4StreamUrl and trackEvent put
 * into their requests, and endSession clears them. Each network call runs a blocking OkHttp
 * request on a new Thread, with Gson mapping JSON onto the nested data classes, and reports the
 * outcome through a Result callback from that thread. Feed pages are also stored in a private
 * SharedPreferences file keyed by page and limit, and reused for four hours unless a refresh is
 * forced.
 */
package com.example.kayaliott.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.kayaliott.network.RouteConnectionManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shorts API Service
 * 
 * Features:
 * - Server selection via RouteConnectionManager
 * - Session management
 * - Feed retrieval with pagination and local caching
 * - Video stream URLs (HLS & MP4)
 * - Event tracking
 */
class ShortsApiService(private val context: Context) {
    
    /**
     * The base URL is requested from this manager each time getBaseUrl runs, so a server switch
     * made there applies to the next call rather than to one already in progress.
     */
    private val connectionManager = RouteConnectionManager.getInstance(context)
    /**
     * This single Gson instance builds the request bodies, parses every response, and serializes
     * feed pages into and out of the cache.
     */
    private val gson = Gson()
    /**
     * This file holds only feed cache entries, and clearCache wipes all of it.
     */
    private val cachePrefs: SharedPreferences = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE)
    
    // Separate timeouts for different operations
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)  // 10s to establish connection
        .readTimeout(30, TimeUnit.SECONDS)     // 30s to read response
        .build()
    
    // Current session data
    var currentSessionId: String? = null
        /**
         * Callers can read this id but only this class writes it. A successful startSession sets
         * it and endSession clears it, both from background threads.
         */
        private set
    /**
     * This id is set and cleared together with currentSessionId, and every request method that
     * needs a session requires both to be non-null.
     */
    private var currentUserId: String? = null
    
    // Get base URL dynamically from the connection manager
    private fun getBaseUrl(): String = connectionManager.getShortsApiBaseUrl()
    
    /**
     * Returned by startSession. The service stores a session only when success is true and
     * sessionId is non-null.
     */
    data class SessionResponse(
        val success: Boolean,
        @SerializedName("session_id") val sessionId: String?,
        @SerializedName("started_at") val startedAt: String?,
        val error: String? = null
    )
    
    /**
     * One entry of a feed page. streams carries the HLS and MP4 addresses, and the share and
     * branding fields stay null when the JSON leaves them out.
     */
    data class ShortItem(
        val id: Int,
        val title: String,
        val year: Int?,
        val genre: String?,
        val duration: Double,
        @SerializedName("poster_url") val posterUrl: String?,
        @SerializedName("quality_rating") val qualityRating: Int?,
        val category: String?,
        val movie: MovieInfo?,
        val streams: StreamUrls?,
        @SerializedName("share_text") val shareText: String? = null,
        @SerializedName("share_url") val shareUrl: String? = null,
        @SerializedName("branding_text") val brandingText: String? = null,
        @SerializedName("share_video_url") val shareVideoUrl: String? = null
    )
    
    data class MovieInfo(
        val id: Int,
        val title: String,
        val year: Int?,
        val genre: String?,
        val rating: String?
    )
    
    data class StreamUrls(
        val hls: String?,
        val mp4: String?
    )
    
    /**
     * hasMore lets the caller decide whether to request page + 1; the service itself never reads
     * it.
     */
    data class Pagination(
        val page: Int,
        val limit: Int,
        @SerializedName("has_more") val hasMore: Boolean
    )
    
    /**
     * These settings arrive inside each feed response and are cached with it, so a cache hit
     * returns them as they were when that page was stored.
     */
    data class GlobalSettings(
        @SerializedName("share_branding_text") val shareBrandingText: String?,
        @SerializedName("share_enabled") val shareEnabled: Boolean?,
        @SerializedName("watermark_enabled") val watermarkEnabled: Boolean?,
        @SerializedName("app_download_url") val appDownloadUrl: String?
    )
    
    /**
     * The whole body of /shorts/feed, and also the exact object written to and read back from the
     * cache.
     */
    data class ShortsFeedResponse(
        val success: Boolean,
        val feed: List<ShortItem>?,
        val pagination: Pagination?,
        @SerializedName("global_settings") val globalSettings: GlobalSettings?,
        val error: String? = null
    )
    
    /**
     * Parsed from the JSON body returned by the stream.m3u8 request in getVideoSegments.
     */
    data class SegmentsResponse(
        val success: Boolean,
        @SerializedName("short_id") val shortId: Int?,
        @SerializedName("segment_count") val segmentCount: Int?,
        val duration: String?,
        val segments: List<String>?,
        val message: String?,
        val error: String? = null
    )
    
    data class HealthResponse(
        val status: String,
        val service: String,
        val port: Int,
        @SerializedName("active_shorts") val activeShorts: Int,
        @SerializedName("active_users_now") val activeUsersNow: Int
    )
    
    /**
     * Check service health
     */
    fun checkHealth(callback: (Result<HealthResponse>) -> Unit) {
        // The URL is fixed before the thread starts, so the route chosen at call time is used even
        // if the manager changes it while the request waits.
        val url = "${getBaseUrl()}/health"
        Log.d(TAG, "Checking health: $url")
        
        // A blocking execute() must not run on the Android main thread, so each call gets its own
        // thread. The callback is invoked on that thread, so a caller that updates the UI has to
        // switch threads itself.
        Thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                
                // use closes the response whether parsing succeeds or throws. A Gson error raised
                // inside lands in the catch below and becomes a failure Result.
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()
                    if (response.isSuccessful && responseBody != null) {
                        val data = gson.fromJson(responseBody, HealthResponse::class.java)
                        callback(Result.success(data))
                    } else {
                        // Both a non-2xx status and a missing body become a failure that carries
                        // the HTTP code.
                        callback(Result.failure(Exception("Health check failed: ${response.code}")))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Health check error: ${e.message}")
                // Connection errors, timeouts (10 s to connect, 30 s to read) and parse errors all
                // arrive here.
                callback(Result.failure(e))
            }
        }.start()
    }
    
    /**
     * Start a new session
     */
    fun startSession(userId: String, callback: (Result<SessionResponse>) -> Unit) {
        val url = "${getBaseUrl()}/session/start"
        
        Log.d(TAG, "Starting session for user: $userId")
        
        Thread {
            try {
                // The body is {"user_id": userId} built by Gson, so special characters in the id
                // are JSON-escaped.
                val json = gson.toJson(mapOf("user_id" to userId))
                val mediaType = "application/json".toMediaType()
                val body = json.toRequestBody(mediaType)
                
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()
                    
                    if (response.isSuccessful && responseBody != null) {
                        val data = gson.fromJson(responseBody, SessionResponse::class.java)
                        
                        // A 2xx reply whose success flag is false, or that has no session id,
                        // still reaches the callback as Result.success but leaves the stored
                        // session unchanged. Callers must therefore check data.success.
                        if (data.success && data.sessionId != null) {
                            currentSessionId = data.sessionId
                            currentUserId = userId
                            Log.d(TAG, "Session started: ${data.sessionId}")
                        }
                        
                        callback(Result.success(data))
                    } else {
                        callback(Result.failure(Exception("Failed to start session: ${response.code}")))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Start session error: ${e.message}")
                callback(Result.failure(e))
            }
        }.start()
    }
    
    /**
     * Get shorts feed with pagination
     * - Checks cache first (4-hour TTL)
     * - Fetches from server only if cache missing/expired or forceRefresh=true
     * - Caches successful server responses
     * - forceRefresh: Set to true to bypass the cache
     */
    fun getShortsFeed(
        page: Int = 1, 
        limit: Int = 10, 
        forceRefresh: Boolean = false,
        callback: (Result<ShortsFeedResponse>) -> Unit
    ) {
        // Both ids are copied once so the check and the URL use the same pair, even if endSession
        // clears the fields from another thread in the meantime.
        val userId = currentUserId
        val sessionId = currentSessionId
        
        // This early failure, like a cache hit, calls back synchronously on the caller's thread.
        // Only a network fetch calls back from a worker thread.
        if (userId == null || sessionId == null) {
            callback(Result.failure(Exception("No active session. Call startSession first.")))
            return
        }
        
        // Check cache first (unless force refresh)
        if (!forceRefresh) {
            // The lookup runs on the calling thread and includes SharedPreferences reads and Gson
            // parsing of the stored page.
            val cachedResponse = getCachedFeed(page, limit)
            if (cachedResponse != null) {
                Log.d(TAG, "\ud83d\udce6 CACHE HIT: Returning cached feed for page=$page (${cachedResponse.feed?.size ?: 0} shorts)")
                callback(Result.success(cachedResponse))
                return
            }
        }
        
        // Cache miss or expired - fetch from server
        val url = "${getBaseUrl()}/shorts/feed?user_id=$userId&session_id=$sessionId&page=$page&limit=$limit"
        
        Log.d(TAG, "\ud83c\udf10 CACHE MISS: Fetching shorts feed from server: page=$page, limit=$limit")
        
        // fetchShortsFeed runs the blocking request on this new thread and writes the cache on
        // success.
        Thread {
            fetchShortsFeed(url, page, limit, callback)
        }.start()
    }
    
    /**
     * Internal method to fetch shorts feed from server
     */
    private fun fetchShortsFeed(
        url: String,
        page: Int,
        limit: Int,
        callback: (Result<ShortsFeedResponse>) -> Unit
    ) {
        try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                
                if (response.isSuccessful && responseBody != null) {
                    Log.d(TAG, "Raw feed response: ${responseBody.take(500)}")
                    // The full body is parsed here, even though the log line above shows only its
                    // first 500 characters.
                    val data = gson.fromJson(responseBody, ShortsFeedResponse::class.java)
                    Log.d(TAG, "Got ${data.feed?.size ?: 0} shorts from server")
                    
                    // Cache the successful response; a body that reports failure is not kept
                    if (data.success) cacheFeedResponse(page, limit, data)
                    
                    // A parsed body with success false is still delivered as Result.success (it is
                    // just not cached), so callers must inspect data.success and error.
                    callback(Result.success(data))
                } else {
                    // An HTTP failure leaves any existing cache entry for this page untouched.
                    callback(Result.failure(Exception("Failed to get feed: ${response.code}")))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Get feed error: ${e.message}")
            callback(Result.failure(e))
        }
    }
    
    /**
     * Get cached feed response if valid (not expired)
     * Returns null if cache missing or expired (>4 hours)
     */
    private fun getCachedFeed(page: Int, limit: Int): ShortsFeedResponse? {
        try {
            // Keys combine page and limit, e.g. page=2 and limit=10 give feed_page_2_10 and
            // feed_timestamp_2_10. The same page requested with a different limit is therefore a
            // separate entry.
            val cacheKey = "${CACHE_KEY_FEED_PREFIX}${page}_${limit}"
            val timestampKey = "${CACHE_KEY_TIMESTAMP_PREFIX}${page}_${limit}"
            
            val cachedJson = cachePrefs.getString(cacheKey, null) ?: return null
            // A missing timestamp reads as 0, which makes the age the whole epoch time and so
            // always counts as expired.
            val cachedTimestamp = cachePrefs.getLong(timestampKey, 0L)
            // Age is compared with a strict greater-than, so an entry exactly 14,400,000 ms old is
            // still served. A device clock moved backwards gives a negative age, which also counts
            // as valid.
            val currentTime = System.currentTimeMillis()
            
            // Check if cache expired (>4 hours)
            if (currentTime - cachedTimestamp > CACHE_DURATION_MS) {
                // Expired entries are not deleted. They stay until the next successful fetch of
                // the same page and limit overwrites them, or until clearCache runs.
                Log.d(TAG, "\u23f0 Cache expired for page=$page (age: ${(currentTime - cachedTimestamp) / 1000 / 60} minutes)")
                return null
            }
            
            // Cache valid, parse and return
            val response = gson.fromJson(cachedJson, ShortsFeedResponse::class.java)
            // Integer division truncates, so an age of 150,000 ms is logged as 2 minutes.
            val cacheAge = (currentTime - cachedTimestamp) / 1000 / 60
            Log.d(TAG, "\ud83d\udce6 Cache valid for page=$page (age: $cacheAge minutes)")
            return response
            
        } catch (e: Exception) {
            // Any read or parse error counts as a cache miss, so a corrupt entry makes
            // getShortsFeed go to the server.
            Log.e(TAG, "Error reading cache: ${e.message}")
            return null
        }
    }
    
    /**
     * Cache successful server response with timestamp
     */
    private fun cacheFeedResponse(page: Int, limit: Int, response: ShortsFeedResponse) {
        try {
            val cacheKey = "${CACHE_KEY_FEED_PREFIX}${page}_${limit}"
            val timestampKey = "${CACHE_KEY_TIMESTAMP_PREFIX}${page}_${limit}"
            
            // The whole response is stored as JSON, including pagination and global settings.
            val json = gson.toJson(response)
            // The page and its timestamp go into one editor so they are written together. apply()
            // persists to disk asynchronously but updates the in-memory values at once, so the
            // next getCachedFeed already sees the entry.
            cachePrefs.edit()
                .putString(cacheKey, json)
                .putLong(timestampKey, System.currentTimeMillis())
                .apply()
            
            Log.d(TAG, "\ud83d\udcbe Cached feed for page=$page (${response.feed?.size ?: 0} shorts)")
        } catch (e: Exception) {
            Log.e(TAG, "Error writing cache: ${e.message}")
        }
    }
    
    /**
     * Clear all cached feed data
     */
    fun clearCache() {
        // Every key in the shorts_cache file is removed, across all pages and limits. The stored
        // session ids are not affected.
        cachePrefs.edit().clear().apply()
        Log.d(TAG, "\ud83d\uddd1\ufe0f Shorts cache cleared")
    }
    
    /**
     * Get cache age in minutes for a specific page
     */
    fun getCacheAgeMinutes(page: Int, limit: Int): Long {
        // Unlike getCachedFeed, this does not check expiry. An entry 300 minutes old returns 300
        // here even though getShortsFeed would no longer serve it.
        val timestampKey = "${CACHE_KEY_TIMESTAMP_PREFIX}${page}_${limit}"
        val cachedTimestamp = cachePrefs.getLong(timestampKey, 0L)
        
        if (cachedTimestamp == 0L) {
            return -1L // No cache
        }
        
        val currentTime = System.currentTimeMillis()
        // Minutes are truncated, so an entry written 59 seconds ago reports 0, which is distinct
        // from the -1 returned when nothing is cached.
        return (currentTime - cachedTimestamp) / 1000 / 60
    }
    
    /**
     * Get video segments list
     */
    fun getVideoSegments(shortId: Int, callback: (Result<SegmentsResponse>) -> Unit) {
        val userId = currentUserId
        val sessionId = currentSessionId
        
        // Without a session the callback fails synchronously on the caller's thread, as in
        // getShortsFeed.
        if (userId == null || sessionId == null) {
            callback(Result.failure(Exception("No active session. Call startSession first.")))
            return
        }
        
        val url = "${getBaseUrl()}/shorts/$shortId/stream.m3u8?user_id=$userId&session_id=$sessionId"
        
        Log.d(TAG, "Getting segments for short: $shortId")
        
        Thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()
                    
                    if (response.isSuccessful && responseBody != null) {
                        // The body is read as JSON and mapped onto SegmentsResponse. The fallback
                        // to 0 applies only to the log message; data.segmentCount stays null.
                        val data = gson.fromJson(responseBody, SegmentsResponse::class.java)
                        Log.d(TAG, "Got ${data.segmentCount ?: 0} segments")
                        callback(Result.success(data))
                    } else {
                        callback(Result.failure(Exception("Failed to get segments: ${response.code}")))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Get segments error: ${e.message}")
                callback(Result.failure(e))
            }
        }.start()
    }
    
    /**
     * Get MP4 stream URL
     */
    fun getMp4StreamUrl(shortId: Int): String? {
        // Only the address is built, with no request made. It returns null when either id is
        // missing, and it ties the stream to the session current at this moment.
        val userId = currentUserId ?: return null
        val sessionId = currentSessionId ?: return null
        return "${getBaseUrl()}/shorts/$shortId/stream.mp4?user_id=$userId&session_id=$sessionId"
    }
    
    /**
     * Track an event
     * Event Types:
     * - short_impression
     * - short_playback_started
     * - short_progress_25
     * - short_progress_50
     * - short_progress_75
     * - short_completed
     * - short_skipped
     * - short_shared
     * - movie_details_clicked
     * - movie_playback_started
     */
    fun trackEvent(
        eventType: String,
        shortId: Int,
        metadata: Map<String, Any>? = null,
        callback: ((Result<Boolean>) -> Unit)? = null
    ) {
        val userId = currentUserId
        val sessionId = currentSessionId
        
        // With no session and no callback, the event is dropped without any trace.
        if (userId == null || sessionId == null) {
            callback?.invoke(Result.failure(Exception("No active session")))
            return
        }
        
        val url = "${getBaseUrl()}/events/track"
        
        Thread {
            try {
                // The base fields are added first and metadata is merged after them, so a metadata
                // key such as short_id replaces the base value. Metadata values are serialized by
                // Gson as nested JSON.
                val eventData = mutableMapOf<String, Any>(
                    "event_type" to eventType,
                    "user_id" to userId,
                    "session_id" to sessionId,
                    "short_id" to shortId
                )
                metadata?.let { eventData.putAll(it) }
                
                val json = gson.toJson(eventData)
                val mediaType = "application/json".toMediaType()
                val body = json.toRequestBody(mediaType)
                
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                
                // The response body is never read, so any 2xx status counts as a tracked event.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(TAG, "Event tracked: $eventType for short $shortId")
                        callback?.invoke(Result.success(true))
                    } else {
                        callback?.invoke(Result.failure(Exception("Failed to track event: ${response.code}")))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Track event error: ${e.message}")
                callback?.invoke(Result.failure(e))
            }
        }.start()
    }
    
    /**
     * End current session
     */
    fun endSession(callback: ((Result<Boolean>) -> Unit)? = null) {
        val userId = currentUserId
        val sessionId = currentSessionId
        
        // When there is no session to end, success is reported at once and no request is sent.
        if (userId == null || sessionId == null) {
            callback?.invoke(Result.success(true))
            return
        }
        
        val url = "${getBaseUrl()}/session/end"
        
        Log.d(TAG, "Ending session: $sessionId")
        
        Thread {
            try {
                // Both ids were captured before the thread started, so the request names the
                // session that was current when endSession was called.
                val json = gson.toJson(mapOf("user_id" to userId, "session_id" to sessionId))
                val mediaType = "application/json".toMediaType()
                val body = json.toRequestBody(mediaType)
                
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                
                // The ended session is cleared before the callback runs, whatever the response code,
                // unless startSession has opened a newer one meanwhile.
                client.newCall(request).execute().use { response ->
                    if (currentSessionId == sessionId) {
                        currentSessionId = null
                        currentUserId = null
                    }
                    
                    if (response.isSuccessful) {
                        Log.d(TAG, "Session ended successfully")
                        callback?.invoke(Result.success(true))
                    } else {
                        callback?.invoke(Result.failure(Exception("Failed to end session: ${response.code}")))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "End session error: ${e.message}")
                // A network or parse failure also drops the ended session, so a failed end never
                // leaves a stale id in use.
                if (currentSessionId == sessionId) {
                    currentSessionId = null
                    currentUserId = null
                }
                callback?.invoke(Result.failure(e))
            }
        }.start()
    }
    
    /**
     * Check if session is active
     */
    fun hasActiveSession(): Boolean = currentSessionId != null && currentUserId != null
    
    // Event type constants
    object EventTypes {
        /**
         * trackEvent accepts any string. These constants hold the event names listed in its
         * documentation, so callers can avoid typing them by hand.
         */
        const val SHORT_IMPRESSION = "short_impression"
        const val SHORT_PLAYBACK_STARTED = "short_playback_started"
        const val SHORT_PROGRESS_25 = "short_progress_25"
        const val SHORT_PROGRESS_50 = "short_progress_50"
        const val SHORT_PROGRESS_75 = "short_progress_75"
        const val SHORT_COMPLETED = "short_completed"
        const val SHORT_SKIPPED = "short_skipped"
        const val MOVIE_DETAILS_CLICKED = "movie_details_clicked"
        const val MOVIE_PLAYBACK_STARTED = "movie_playback_started"
        const val SHORT_SHARED = "short_shared"
    }
    
    companion object {
        private const val TAG = "ShortsApiService"
        
        // Cache configuration for shorts feed
        private const val CACHE_PREFS_NAME = "shorts_cache"
        private const val CACHE_KEY_FEED_PREFIX = "feed_page_"
        private const val CACHE_KEY_TIMESTAMP_PREFIX = "feed_timestamp_"
        private const val CACHE_KEY_GLOBAL_SETTINGS = "global_settings"
        private const val CACHE_KEY_GLOBAL_TIMESTAMP = "global_settings_timestamp"
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms. The L suffix makes the product a Long, matching the
         * millisecond differences it is compared with.
         */
        private const val CACHE_DURATION_MS = 4 * 60 * 60 * 1000L // 4 hours in milliseconds
    }
}
