package com.example.kayaliott.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Repository for storing and retrieving watch progress
 * Uses SharedPreferences with JSON serialization
 */
class WatchProgressRepository(context: Context) {

    companion object {
        private const val PREFS_NAME = "kayali_ott_watch_progress"
        private const val KEY_PROGRESS_DATA = "progress_data"

        // Threshold constants
        private const val MIN_PROGRESS = 0.05f  // 5% - don't save if less watched
        private const val MAX_PROGRESS = 0.95f  // 95% - consider complete, remove from list
        private const val THIRTY_DAYS_MS = 30L * 24 * 60 * 60 * 1000  // 30 days in milliseconds

        @Volatile
        private var instance: WatchProgressRepository? = null

        fun getInstance(context: Context): WatchProgressRepository {
            return instance ?: synchronized(this) {
                instance ?: WatchProgressRepository(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson: Gson = Gson()

    /**
     * Save or update watch progress for a content
     * Only saves if progress is between 5% and 95%
     */
    fun saveProgress(progress: WatchProgress) {
        // Don't save if less than 5% watched
        if (progress.progress < MIN_PROGRESS) {
            // An entry saved earlier is left as it was, keeping its last position.
            return
        }

        // Don't save if watched more than 95% (consider complete)
        if (progress.progress > MAX_PROGRESS) {
            // Remove from continue watching if exists
            removeProgress(progress.contentId, progress.contentType)
            // Exactly 0.05 and 0.95 are still saved, matching the inclusive range in
            // getContinueWatching.
            return
        }

        // Get current data
        val currentData = getAllProgress().toMutableMap()
        // For example, contentType "movie" and contentId "42" give "movie_42".
        val key = makeKey(progress.contentId, progress.contentType)

        // Save with updated timestamp
        currentData[key] = progress.copy(lastWatched = System.currentTimeMillis())

        // Write back to SharedPreferences
        saveAllProgress(currentData)
    }

    /**
     * Get watch progress for a specific content
     */
    fun getProgress(contentId: String, contentType: String): WatchProgress? {
        val key = makeKey(contentId, contentType)
        return getAllProgress()[key]
    }

    /**
     * Get all items for Continue Watching section
     * - Filters out content older than 30 days
     * - Filters out content outside 5%-95% range
     * - Sorted by lastWatched descending (most recent first)
     */
    fun getContinueWatching(limit: Int = 10): List<WatchProgress> {
        val currentTime = System.currentTimeMillis()
        // 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. An entry exactly at the cutoff is hidden
        // here but kept by cleanupOldEntries.
        val thirtyDaysAgo = currentTime - THIRTY_DAYS_MS

        // The whole map is re-read and parsed on each call. A negative limit makes take throw.
        return getAllProgress()
            .values
            .filter { progress ->
                // Within last 30 days
                progress.lastWatched > thirtyDaysAgo
            }
            .filter { progress ->
                // Between 5% and 95% progress
                progress.progress in MIN_PROGRESS..MAX_PROGRESS
            }
            .sortedByDescending { it.lastWatched }
            .take(limit)
    }

    /**
     * Remove progress for a content
     */
    fun removeProgress(contentId: String, contentType: String) {
        val currentData = getAllProgress().toMutableMap()
        val key = makeKey(contentId, contentType)

        currentData.remove(key)
        saveAllProgress(currentData)
    }

    /**
     * Clear all watch progress data
     */
    fun clearAll() {
        prefs.edit().remove(KEY_PROGRESS_DATA).apply()
    }

    /**
     * Get count of items in Continue Watching
     */
    fun getCount(): Int {
        // Counts at most 100, even if more entries qualify.
        return getContinueWatching(100).size
    }

    /**
     * Clean up old entries (older than 30 days)
     */
    fun cleanupOldEntries() {
        val currentTime = System.currentTimeMillis()
        val thirtyDaysAgo = currentTime - THIRTY_DAYS_MS

        val currentData = getAllProgress().toMutableMap()
        val initialSize = currentData.size

        // Removes by age only; entries outside the 5%–95% range stay stored.
        currentData.entries.removeAll { (_, progress) ->
            progress.lastWatched < thirtyDaysAgo
        }

        // Only save if something was removed
        if (currentData.size != initialSize) {
            saveAllProgress(currentData)
        }
    }

    // ==================== Private Helpers ====================

    private fun getAllProgress(): Map<String, WatchProgress> {
        // Unreadable JSON reads as empty, so the next save replaces the stored data with only the
        // new entry.
        val json = prefs.getString(KEY_PROGRESS_DATA, null) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, WatchProgress>>() {}.type
            // Gson returns null for empty input, hence the fallback.
            gson.fromJson<Map<String, WatchProgress>>(json, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun saveAllProgress(data: Map<String, WatchProgress>) {
        val json = gson.toJson(data)
        // The whole map is rewritten on every change.
        prefs.edit().putString(KEY_PROGRESS_DATA, json).apply()
    }

    private fun makeKey(contentId: String, contentType: String): String {
        return "${contentType}_${contentId}"
    }
}
