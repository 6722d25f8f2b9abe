package com.example.kayaliott.utils

import android.content.Context

/**
 * Local cache of response bodies, each entry with its own expiry. getCache also returns expired
 * entries (stale fallback); isCacheValid tells whether an entry is still fresh.
 */
class CacheManager(context: Context) {
    companion object {
        private const val DEFAULT_TTL_MS = 30 * 60 * 1000L  // 30 minutes
        private const val EXPIRY_SUFFIX = "__expires_at"
    }

    private val prefs = context.getSharedPreferences("kayali_cache", Context.MODE_PRIVATE)

    fun getContentKey(type: String, categoryId: String?): String = "content_${type}_${categoryId ?: "all"}"

    fun getCategoryKey(type: String): String = "categories_$type"

    fun isCacheValid(key: String): Boolean =
        prefs.contains(key) && System.currentTimeMillis() < prefs.getLong(key + EXPIRY_SUFFIX, 0L)

    fun getCache(key: String): String? = prefs.getString(key, null)

    fun saveCache(key: String, json: String, ttlMs: Long = DEFAULT_TTL_MS) {
        prefs.edit()
            .putString(key, json)
            .putLong(key + EXPIRY_SUFFIX, System.currentTimeMillis() + ttlMs)
            .apply()
    }

    fun clearAllCaches() {
        prefs.edit().clear().apply()
    }
}
