package com.example.kayaliott.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.NotificationData
import com.example.kayaliott.models.NotificationItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Notification Service for KayaliOTT Android
 * Handles fetching, caching, and managing notifications
 * Notifications refresh every 4 hours
 */
class NotificationService private constructor(private val context: Context) {

    private val apiService = ApiService(context)
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREFS_NAME = "kayali_notifications"
        private const val KEY_CACHED_DATA = "cached_notification_data"
        private const val KEY_LAST_FETCH = "last_fetch_timestamp"
        private const val KEY_READ_IDS = "read_notification_ids"
        private const val KEY_DISMISSED_BANNER_DATE = "dismissed_banner_date"
        private const val CACHE_DURATION_MS = 4 * 60 * 60 * 1000L  // 4 hours

        @Volatile
        private var instance: NotificationService? = null

        fun getInstance(context: Context): NotificationService {
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds on to an Activity.
                // The second null check inside the lock stops two threads from each creating an
                // instance.
                instance ?: NotificationService(context.applicationContext).also { instance = it }
            }
        }
    }

    // ============ Main API ============

    /**
     * Fetch notifications (returns cached if valid, otherwise fetches fresh)
     */
    suspend fun fetchNotifications(forceRefresh: Boolean = false): Result<NotificationData> = withContext(Dispatchers.IO) {
        // Check cache validity (4 hours)
        if (!forceRefresh && isCacheValid()) {
            // If the cache is fresh but the stored JSON is missing or unparseable, this falls
            // through to a network fetch instead of returning.
            getCachedNotificationData()?.let {
                Log.d("NotificationService", "Returning cached notifications (valid for 4 hours)")
                return@withContext Result.success(it)
            }
        }

        Log.d("NotificationService", "Fetching notifications from API...")

        try {
            val result = apiService.getNotificationsSync()

            if (result.isSuccess) {
                val response = result.getOrThrow()
                if (response.success && response.data != null) {
                    cacheNotificationData(response.data)
                    updateLastFetchTime()
                    Log.d("NotificationService", "Notifications cached successfully")
                    return@withContext Result.success(response.data)
                } else {
                    // The server answered but reported failure or sent no data, so stale cached
                    // data of any age is returned in preference to an error.
                    getCachedNotificationData()?.let {
                        return@withContext Result.success(it)
                    }
                    return@withContext Result.failure(Exception("Failed to fetch notifications"))
                }
            } else {
                Log.e("NotificationService", "Fetch failed: ${result.exceptionOrNull()?.message}")
                getCachedNotificationData()?.let {
                    Log.d("NotificationService", "Returning cached data after fetch failure")
                    return@withContext Result.success(it)
                }
                // exceptionOrNull() can be null on this path, so a generic exception is supplied.
                return@withContext Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
            }
        } catch (e: Exception) {
            Log.e("NotificationService", "Exception: ${e.message}")
            // Thrown exceptions get the same stale-cache fallback as a failed Result.
            getCachedNotificationData()?.let {
                return@withContext Result.success(it)
            }
            return@withContext Result.failure(e)
        }
    }

    /**
     * Refresh notifications (force a fresh fetch, ignoring cache validity)
     */
    suspend fun refreshNotifications(): Result<NotificationData> {
        return fetchNotifications(forceRefresh = true)
    }

    /**
     * Check if data indicates forced logout
     */
    fun shouldForceLogout(data: NotificationData): Boolean {
        return data.forceLogout
    }

    /**
     * Get the logout reason message
     */
    fun getLogoutReason(data: NotificationData): String {
        return data.logoutReason ?: "Your session has expired. Please login again."
    }

    /**
     * Check force logout status (ALWAYS fresh API call, never cached)
     */
    suspend fun checkForceLogoutStatus(): Result<NotificationData> {
        Log.d("NotificationService", "Checking force logout status (fresh API call)...")
        // Forcing a refresh skips only the freshness check. If the fetch fails, the last cached
        // data is still returned, so forceLogout may reflect an earlier response.
        return fetchNotifications(forceRefresh = true)
    }

    /**
     * Poll for notifications until the calling coroutine is cancelled (the home screen's scope).
     * Every poll is a fresh API call, so a force logout is noticed: it goes to [onForceLogout]
     * with its reason and polling stops; otherwise the data goes to [onUpdate].
     */
    suspend fun startPolling(
        onUpdate: (NotificationData) -> Unit,
        onForceLogout: (reason: String) -> Unit,
        intervalMs: Long = CACHE_DURATION_MS
    ) {
        while (true) {
            val data = checkForceLogoutStatus().getOrNull()
            if (data != null) {
                if (shouldForceLogout(data)) {
                    onForceLogout(getLogoutReason(data))
                    return
                }
                onUpdate(data)
            }
            delay(intervalMs)
        }
    }

    /**
     * Perform force logout - clear all credentials from storage
     */
    fun performForceLogout() {
        // Clear all credentials in ApiService
        apiService.clearAllCredentials()
        // Clear notification cache including dismissed banner date 
        clearCache()
        
        Log.d("NotificationService", "Force logout performed - all credentials cleared")
    }

    /**
     * Get count of unread notifications
     */
    fun getUnreadCount(notifications: List<NotificationItem>): Int {
        val readIds = getReadNotificationIds()
        // A notification counts as unread when its id is absent from the stored read set.
        return notifications.count { it.id !in readIds }
    }

    /**
     * Mark notification as read
     */
    fun markAsRead(notificationId: Int) {
        val readIds = getReadNotificationIds().toMutableSet()
        readIds.add(notificationId)
        saveReadNotificationIds(readIds)
    }

    /**
     * Mark all notifications as read
     */
    fun markAllAsRead(notifications: List<NotificationItem>) {
        // This replaces the stored set rather than merging, so read ids for notifications not in
        // this list are dropped.
        val readIds = notifications.map { it.id }.toSet()
        saveReadNotificationIds(readIds)
    }

    /**
     * Check if notification is read
     */
    fun isRead(notificationId: Int): Boolean {
        return notificationId in getReadNotificationIds()
    }
    
    // ============ Dismissed Banner Management ============
    
    /**
     * Check if notification banner was dismissed today
     * Returns true if dismissed today, false otherwise (resets daily)
     */
    fun isBannerDismissedToday(): Boolean {
        val dismissedDate = prefs.getString(KEY_DISMISSED_BANNER_DATE, null)
        // The date uses the device's default time zone, so the dismissal resets at local midnight.
        // Locale.US keeps the digits ASCII so the string comparison with the stored value matches.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        return dismissedDate == today
    }
    
    /**
     * Mark notification banner as dismissed for today
     * The banner will reappear the next day
     */
    fun dismissBannerForToday() {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        prefs.edit().putString(KEY_DISMISSED_BANNER_DATE, today).apply()
    }

    // ============ Caching ============

    /**
     * Get cached notification data
     */
    fun getCachedNotificationData(): NotificationData? {
        val json = prefs.getString(KEY_CACHED_DATA, null) ?: return null
        return try {
            gson.fromJson(json, NotificationData::class.java)
        } catch (e: Exception) {
            Log.e("NotificationService", "Failed to parse cached data: ${e.message}")
            null
        }
    }

    /**
     * Check if cache is still valid (within 4 hours)
     */
    fun isCacheValid(): Boolean {
        val lastFetch = prefs.getLong(KEY_LAST_FETCH, 0)
        // A missing timestamp reads as 0, so the cache counts as expired until the first
        // successful fetch stores one. CACHE_DURATION_MS is 4 * 60 * 60 * 1000 = 14,400,000 ms.
        return System.currentTimeMillis() - lastFetch < CACHE_DURATION_MS
    }

    /**
     * Clear all cached data
     */
    fun clearCache() {
        // clear() wipes every key in this preferences file: cached data, fetch time, read ids and
        // the banner date.
        prefs.edit().clear().apply()
    }

    private fun cacheNotificationData(data: NotificationData) {
        val json = gson.toJson(data)
        prefs.edit().putString(KEY_CACHED_DATA, json).apply()
    }

    private fun updateLastFetchTime() {
        prefs.edit().putLong(KEY_LAST_FETCH, System.currentTimeMillis()).apply()
    }

    private fun getReadNotificationIds(): Set<Int> {
        val json = prefs.getString(KEY_READ_IDS, null) ?: return emptySet()
        return try {
            // A TypeToken is needed because Set<Int> loses its element type to erasure at runtime.
            val type = object : TypeToken<Set<Int>>() {}.type
            // fromJson can return null, so that is mapped to an empty set. Parse errors are mapped
            // to an empty set too.
            gson.fromJson(json, type) ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    private fun saveReadNotificationIds(ids: Set<Int>) {
        val json = gson.toJson(ids)
        prefs.edit().putString(KEY_READ_IDS, json).apply()
    }
}
