/*
 * Caches series providers, per-provider category lists and per-page series listings in a private
 * SharedPreferences file, storing each value as Gson JSON next to a timestamp key written by the
 * same editor. A single instance is shared through getInstance. Every reader checks the timestamp
 * with isValid before it decodes anything, and returns null when the entry is stale, absent or
 * cannot be read. Writes use apply, so they are queued rather than written to disk before the call
 * returns. The clear and stats helpers work by scanning key names, so they rely on the key
 * patterns used by the cache methods.
 */
package com.example.kayaliott.managers

import android.content.Context
import android.content.SharedPreferences
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.models.SeriesProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Cache manager for series data
 * Stores providers, categories and series lists locally for fast access
 * Cache expires after 4 days
 */
class SeriesCacheManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("series_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        // 4 × 24 × 60 × 60 × 1000 milliseconds.
        private const val CACHE_DURATION_MS = 345600000L // 4 days

        @Volatile
        private var instance: SeriesCacheManager? = null

        fun getInstance(context: Context): SeriesCacheManager {
            // Double-checked locking: the unsynchronized read is the fast path, and @Volatile
            // makes an instance built inside the lock visible to other threads.
            return instance ?: synchronized(this) {
                // The application context is stored, so the singleton does not keep the caller's
                // context alive.
                instance ?: SeriesCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // =============== Providers Cache ===============

    fun cacheProviders(providers: List<SeriesProvider>) {
        // Any failure is only logged, and the caller gets no signal that nothing was stored.
        try {
            val json = gson.toJson(providers)
            prefs.edit()
                .putString("providers", json)
                .putLong("providers_ts", System.currentTimeMillis())
                .apply()
            println("SeriesCache: Cached ${providers.size} providers")
        } catch (e: Exception) {
            println("SeriesCache: Error caching providers: ${e.message}")
        }
    }

    fun getCachedProviders(): List<SeriesProvider>? {
        return try {
            val ts = prefs.getLong("providers_ts", 0L)
            // A missing timestamp reads as 0L, which isValid rejects, so an entry that was never
            // written is reported the same way as an expired one.
            if (!isValid(ts)) {
                println("SeriesCache: Providers cache expired or not found")
                return null
            }

            val json = prefs.getString("providers", null) ?: return null
            // A TypeToken is needed because List<SeriesProvider> loses its element type at
            // runtime, and Gson would otherwise not know which type to build for each element.
            val type = object : TypeToken<List<SeriesProvider>>() {}.type
            val providers = gson.fromJson<List<SeriesProvider>>(json, type)
            println("SeriesCache: Retrieved ${providers.size} cached providers")
            providers
        } catch (e: Exception) {
            println("SeriesCache: Error reading providers cache: ${e.message}")
            null
        }
    }

    // =============== Categories Cache ===============

    fun cacheCategories(providerCode: String, categories: List<SeriesCategory>) {
        try {
            val json = gson.toJson(categories)
            prefs.edit()
                .putString("categories_$providerCode", json)
                .putLong("categories_ts_$providerCode", System.currentTimeMillis())
                .apply()
            println("SeriesCache: Cached ${categories.size} categories for provider $providerCode")
        } catch (e: Exception) {
            println("SeriesCache: Error caching categories: ${e.message}")
        }
    }

    fun getCachedCategories(providerCode: String): List<SeriesCategory>? {
        return try {
            val ts = prefs.getLong("categories_ts_$providerCode", 0L)
            if (!isValid(ts)) {
                println("SeriesCache: Categories cache expired for provider $providerCode")
                return null
            }

            val json = prefs.getString("categories_$providerCode", null) ?: return null
            val type = object : TypeToken<List<SeriesCategory>>() {}.type
            val categories = gson.fromJson<List<SeriesCategory>>(json, type)
            println("SeriesCache: Retrieved ${categories.size} cached categories for $providerCode")
            categories
        } catch (e: Exception) {
            println("SeriesCache: Error reading categories cache: ${e.message}")
            null
        }
    }

    // =============== Series Cache ===============

    fun cacheSeries(providerCode: String, categoryId: String, page: Int, response: GeoSeriesListResponse) {
        try {
            // One key per provider, category and page, for example provider "p1", category "7",
            // page 2 gives "series_p1_7_2" and "series_ts_p1_7_2".
            val key = "series_${providerCode}_${categoryId}_$page"
            val tsKey = "series_ts_${providerCode}_${categoryId}_$page"

            val json = gson.toJson(response)
            prefs.edit()
                .putString(key, json)
                .putLong(tsKey, System.currentTimeMillis())
                .apply()
            println("SeriesCache: Cached ${response.series.size} series for $providerCode/$categoryId page $page")
        } catch (e: Exception) {
            println("SeriesCache: Error caching series: ${e.message}")
        }
    }

    fun getCachedSeries(providerCode: String, categoryId: String, page: Int): GeoSeriesListResponse? {
        return try {
            val key = "series_${providerCode}_${categoryId}_$page"
            val tsKey = "series_ts_${providerCode}_${categoryId}_$page"

            val ts = prefs.getLong(tsKey, 0L)
            if (!isValid(ts)) {
                println("SeriesCache: Series cache expired for $providerCode/$categoryId page $page")
                return null
            }

            val json = prefs.getString(key, null) ?: return null
            // The response is a plain class rather than a generic list, so its Class object is
            // enough for Gson.
            val response = gson.fromJson(json, GeoSeriesListResponse::class.java)
            println("SeriesCache: Retrieved ${response.series.size} cached series for $providerCode/$categoryId page $page")
            response
        } catch (e: Exception) {
            println("SeriesCache: Error reading series cache: ${e.message}")
            null
        }
    }

    // =============== Cache Utilities ===============

    private fun isValid(timestamp: Long): Boolean {
        if (timestamp == 0L) return false
        // The comparison is strict, so an entry written exactly four days ago is already stale,
        // while one written three days ago is still returned.
        return System.currentTimeMillis() - timestamp < CACHE_DURATION_MS
    }

    /**
     * Get cache age in human-readable format
     */
    fun getCacheAge(providerCode: String): String {
        // Only the categories timestamp is read, so the age of the series pages is not reflected.
        val ts = prefs.getLong("categories_ts_$providerCode", 0L)
        if (ts == 0L) return "No cache"

        val ageMs = System.currentTimeMillis() - ts
        // Integer division truncates, so 50 hours gives days = 2 ("2 days ago"), and 90 minutes
        // gives hours = 1 ("1 hours ago").
        val hours = ageMs / (1000 * 60 * 60)
        val days = hours / 24

        return when {
            days > 0 -> "$days days ago"
            hours > 0 -> "$hours hours ago"
            else -> "Just now"
        }
    }

    /**
     * Clear all series cache
     */
    fun clearCache() {
        // This removes every key in the file, including the providers list.
        prefs.edit().clear().apply()
        println("SeriesCache: All cache cleared")
    }

    /**
     * Clear cache for specific provider
     */
    fun clearProviderCache(providerCode: String) {
        val editor = prefs.edit()

        // Clear categories
        editor.remove("categories_$providerCode")
        editor.remove("categories_ts_$providerCode")

        // Clear all series for this provider (we need to iterate). Keys are matched whole, so a provider whose code
        // starts with this one followed by "_" keeps its pages.
        val pageKey = Regex("series_(ts_)?${Regex.escape(providerCode)}_[^_]+_\\d+")
        // prefs.all is read before the editor is applied, so the snapshot still contains the keys
        // being removed.
        val keysToRemove = prefs.all.keys.filter { key -> pageKey.matches(key) }
        keysToRemove.forEach { editor.remove(it) }

        editor.apply()
        println("SeriesCache: Cleared cache for provider $providerCode")
    }

    /**
     * Get cache statistics
     */
    fun getCacheStats(): CacheStats {
        val allKeys = prefs.all.keys
        val providersCached = if (prefs.contains("providers")) 1 else 0
        // Timestamp keys such as "categories_ts_p1" contain "_ts_" and are excluded, so each data
        // key is counted once. "providers_ts" matches neither prefix.
        val categoriesCached = allKeys.count { it.startsWith("categories_") && !it.contains("_ts_") }
        val seriesCached = allKeys.count { it.startsWith("series_") && !it.contains("_ts_") }

        return CacheStats(
            providersCached = providersCached,
            categoriesCached = categoriesCached,
            seriesPagesCached = seriesCached,
            totalEntries = allKeys.size
        )
    }

    data class CacheStats(
        val providersCached: Int,
        val categoriesCached: Int,
        val seriesPagesCached: Int,
        val totalEntries: Int
    )
}
