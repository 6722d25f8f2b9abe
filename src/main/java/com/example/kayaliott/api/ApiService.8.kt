package com.example.kayaliott.api

import android.content.Context
import android.util.Log
import com.example.kayaliott.config.ServerRoute
import com.example.kayaliott.models.MultiLangCategoriesResponse
import com.example.kayaliott.models.MultiLangMoviesResponse
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches multi-language categories and movies with a local cache and builds
 * playback URLs for them.
 */
class ApiService(context: Context) {

    companion object {
        private const val TAG = "ApiService"
    }

    private val client: OkHttpClient = NetworkModule.okHttpClient
    private val gson: Gson = NetworkModule.gson
    private val cacheManager = CacheManager(context)
    private val routeManager = RouteConnectionManager.getInstance(context)
    
    /**
     * Cache TTL for Multi-Language responses.
     */
    private val MULTILANG_CACHE_TTL_MS = 4L * 60 * 60 * 1000

    /**
     * v2.6.1: Get all Multi-Language movie categories from the Distribution Engine.
     * Results are cached.
     */
    fun getMultiLangCategories(forceRefresh: Boolean, callback: (Result<MultiLangCategoriesResponse>) -> Unit) {
        val cacheKey = "multilang_categories"

        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cachedJson = cacheManager.getCache(cacheKey)
            if (cachedJson != null) {
                try {
                    val response = gson.fromJson(cachedJson, MultiLangCategoriesResponse::class.java)
                    Log.d(TAG, "v2.6.1: Multi-Lang categories from cache: ${response.categories.size}")
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache corrupt, fetch from network
                }
            }
        }

        val baseUrl = routeManager.getMultiLangMoviesBaseUrl()
        val url = "$baseUrl/multilang/categories"
        Log.d(TAG, "v2.6.1: Fetching Multi-Lang categories from network: $url")

        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    if (resp.isSuccessful) {
                        try {
                            val body = resp.body?.string()
                            val data = gson.fromJson(body, MultiLangCategoriesResponse::class.java)
                            Log.d(TAG, "v2.6.1: Multi-Lang categories fetched: ${data.categories.size}")
                            cacheManager.saveCache(cacheKey, body!!, MULTILANG_CACHE_TTL_MS)
                            callback(Result.success(data))
                        } catch (e: Exception) {
                            Log.e(TAG, "v2.6.1: Multi-Lang categories parse error: ${e.message}")
                            callback(Result.failure(e))
                        }
                    } else {
                        callback(Result.failure(Exception("HTTP ${resp.code}")))
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "v2.6.1: Multi-Lang categories failed: ${e.message}")
                callback(Result.failure(e))
            }
        })
    }

    /**
     * v2.6.1: Get Multi-Language movies with optional category filter and pagination.
     * Results cached per category+page combination.
     */
    fun getMultiLangMovies(
        page: Int = 1,
        limit: Int = 20,
        categoryId: Int? = null,
        forceRefresh: Boolean = false,
        callback: (Result<MultiLangMoviesResponse>) -> Unit
    ) {
        val cacheKey = "multilang_movies_${categoryId ?: "all"}_page$page"

        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cachedJson = cacheManager.getCache(cacheKey)
            if (cachedJson != null) {
                try {
                    val response = gson.fromJson(cachedJson, MultiLangMoviesResponse::class.java)
                    Log.d(TAG, "v2.6.1: Multi-Lang movies from cache: ${response.movies.size} (cat=${categoryId ?: "all"}, page=$page)")
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache corrupt, fetch from network
                }
            }
        }

        val baseUrl = routeManager.getMultiLangMoviesBaseUrl()
        var url = "$baseUrl/multilang/movies?page=$page&limit=$limit"
        if (categoryId != null) {
            url += "&category_id=$categoryId"
        }
        Log.d(TAG, "v2.6.1: Fetching Multi-Lang movies from network: $url")

        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    if (resp.isSuccessful) {
                        try {
                            val body = resp.body?.string()
                            val data = gson.fromJson(body, MultiLangMoviesResponse::class.java)
                            Log.d(TAG, "v2.6.1: Multi-Lang movies fetched: ${data.movies.size} of ${data.total_count}")
                            cacheManager.saveCache(cacheKey, body!!, MULTILANG_CACHE_TTL_MS)
                            callback(Result.success(data))
                        } catch (e: Exception) {
                            Log.e(TAG, "v2.6.1: Multi-Lang movies parse error: ${e.message}")
                            callback(Result.failure(e))
                        }
                    } else {
                        callback(Result.failure(Exception("HTTP ${resp.code}")))
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "v2.6.1: Multi-Lang movies failed: ${e.message}")
                callback(Result.failure(e))
            }
        })
    }

    /**
     * v2.6.1: Build an HLS master playlist URL for Multi-Language movies.
     * A stream_url ending in a numeric movie id is rewritten to the HLS Manager endpoint
     * on the current route.
     * 
     * Input:  http://10.9.8.100:80/movies/5995.m3u8
     * Output: http://{route ip}:18080/hls/movie/5995/{user}/{pass}/master.m3u8
     */
    fun buildMultiLangPlaybackUrl(streamUrl: String): String {
        Log.d(TAG, "v2.6.1: Multi-Lang raw stream_url from API: $streamUrl")
        
        val username = getUsername() ?: "guest"
        val password = getPassword() ?: "guest"
        val route = routeManager.getCurrentRoute()
        
        // Extract movie_id from the stream_url path
        // Patterns: /{id}.m3u8, /{id}.mkv, /{id}.mp4
        val movieIdRegex = Regex("""/(\d+)\.(m3u8|mkv|mp4)$""")
        val movieIdMatch = movieIdRegex.find(streamUrl)
        
        return if (movieIdMatch != null) {
            val movieId = movieIdMatch.groupValues[1]
            // Build HLS Manager master playlist URL
            "http://${route.ip}:18080/hls/movie/$movieId/$username/$password/master.m3u8"
        } else {
            // Fallback: replace placeholders and rewrite 10.9.8.100 to the current route
            streamUrl
                .replace("{username}", username)
                .replace("{password}", password)
                .replace("10.9.8.100", route.ip)
        }.also {
            // Keep the password out of the log
            val logged = if (password.isEmpty()) it else it.replace(password, "****")
            Log.d(TAG, "v2.6.1: Multi-Lang playback URL built: $logged")
        }
    }

    data class ExternalMovieInfo(
        val id: Int,
        val title: String,
        val posterUrl: String?,
        val streamUrl: String?,
        val rating: String?,
        val year: String?,
        val description: String?,
        val duration: String?,
        val genre: String?
    )

    data class MultiAudioCheckResponse(
        val movie_id: Int,
        val use_port: Int,
        val multi_audio: Boolean,
        val audio_tracks: Int = 1,
        val languages: List<String> = emptyList(),
        val playback_url: String? = null
    )

}
