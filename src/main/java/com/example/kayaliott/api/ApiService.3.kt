package com.example.kayaliott.api

import android.util.Log
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.GeoSeriesCategoriesResponse
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * API Service
 * - Fresh Movies as virtual category
 * - Megaott categories
 * - Multi-Language Movies as virtual category
 */
class ApiService(
    private val client: OkHttpClient,
    private val gson: Gson,
    private val cacheManager: CacheManager,
    private val routeManager: RouteConnectionManager
) {

    companion object {
        private const val TAG = "ApiService"
    }

    // ============================================
    // v1.17.0: Fresh Movies as Category
    // ============================================

    private fun fetchFreshMoviesAsCategory(callback: (Result<Category>) -> Unit) {
        // The request uses limit=1 because only pagination.total_movies is read; the movie list
        // itself is ignored.
        val url = "${routeManager.getFreshMoviesBaseUrl()}/api/movies/list?page=1&limit=1"
        Log.d(TAG, "v1.17.0: Fetching Fresh Movies: $url")
        
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
            
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path. The return inside it exits onResponse
                // after the failure callback, so the callback runs exactly once.
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("HTTP ${it.code}")))
                        return
                    }
                    
                    try {
                        val body = it.body?.string()
                        // Gson returns null for a null body, so the following member access throws
                        // and is reported as a failure by the catch.
                        val json = gson.fromJson(body, JsonObject::class.java)
                        val pagination = json.getAsJsonObject("pagination")
                        // A missing pagination block or total still succeeds, with a count of "0".
                        // The Multi-Language fetch treats zero as a failure instead.
                        val totalMovies = pagination?.get("total_movies")?.asInt ?: 0
                        
                        val category = Category(
                            id = "fresh_movies",
                            name = "Fresh Movies",
                            movieCount = totalMovies.toString(),
                            imageType = null
                        )
                        
                        callback(Result.success(category))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // ============================================
    // v1.17.0: Megaott Categories
    // ============================================

    private fun fetchMegaottAsCategories(callback: (Result<List<Category>>) -> Unit) {
        val url = "${routeManager.getMegaottBaseUrl()}/api/categories"
        Log.d(TAG, "v1.17.0: Fetching Megaott categories: $url")
        
        // Short timeout for Megaott
        val megaottClient = client.newBuilder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        megaottClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connection failures are reported through the callback and never thrown, so
                // callers must handle Result.failure.
                Log.w(TAG, "v1.17.0: Megaott connection failed (port 6161 may not be forwarded): ${e.message}")
                // Don't crash - just return failure
                callback(Result.failure(e))
            }
            
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.w(TAG, "v1.17.0: Megaott HTTP error: ${it.code}")
                        callback(Result.failure(Exception("HTTP ${it.code}")))
                        return
                    }
                    
                    try {
                        val body = it.body?.string()
                        val json = gson.fromJson(body, JsonObject::class.java)
                        val categoriesArray = json.getAsJsonArray("categories")
                        
                        // Categories with a missing or non-positive movie_count are dropped. A
                        // missing categories array yields an empty list reported as success.
                        val categories = categoriesArray?.mapNotNull { elem ->
                            val obj = elem.asJsonObject
                            val movieCount = obj.get("movie_count")?.asInt ?: 0
                            if (movieCount <= 0) return@mapNotNull null
                            
                            // The id gets a "megaott_" prefix to keep it apart from other category
                            // ids. For example, category_id "12" with movie_count 40 becomes id
                            // "megaott_12" with count "40"; a missing category_id leaves just
                            // "megaott_".
                            Category(
                                id = "megaott_${obj.get("category_id")?.asString ?: ""}",
                                name = obj.get("display_name")?.asString ?: "Unknown",
                                movieCount = movieCount.toString(),
                                imageType = null
                            )
                        } ?: emptyList()
                        
                        Log.d(TAG, "v1.17.0: Megaott fetched ${categories.size} categories")
                        callback(Result.success(categories))
                    } catch (e: Exception) {
                        Log.e(TAG, "v1.17.0: Megaott parse error: ${e.message}")
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // ============================================
    // v2.6.0: Multi-Language Movies as Category
    // ============================================

    /**
     * Fetch Multi-Language Movies stats from the MultiLang backend.
     * Returns a virtual category with the total count.
     */
    private fun fetchMultiLangMoviesAsCategory(callback: (Result<Category>) -> Unit) {
        val url = "${routeManager.getMultiLangMoviesBaseUrl()}/multilang/stats"
        Log.d(TAG, "v2.6.0: Fetching Multi-Lang Movies stats: $url")
        
        // Short timeout for MultiLang
        val multiLangClient = client.newBuilder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        multiLangClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "v2.6.0: Multi-Lang connection failed: ${e.message}")
                callback(Result.failure(e))
            }
            
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.w(TAG, "v2.6.0: Multi-Lang HTTP error: ${it.code}")
                        callback(Result.failure(Exception("HTTP ${it.code}")))
                        return
                    }
                    
                    try {
                        val body = it.body?.string()
                        Log.d(TAG, "v2.6.0: Multi-Lang stats response: $body")
                        val json = gson.fromJson(body, JsonObject::class.java)
                        val stats = json.getAsJsonObject("stats")
                        val totalMovies = stats?.get("total_movies")?.asInt ?: 0
                        
                        // Unlike Fresh Movies, a zero or missing total is a failure, so no empty
                        // category is produced.
                        if (totalMovies > 0) {
                            val category = Category(
                                id = "multilang_movies",
                                name = "Multi-Language Movies",
                                movieCount = totalMovies.toString(),
                                imageType = null
                            )
                            Log.d(TAG, "v2.6.0: ✅ Multi-Lang Movies: $totalMovies movies")
                            callback(Result.success(category))
                        } else {
                            Log.w(TAG, "v2.6.0: Multi-Lang Movies has 0 movies")
                            callback(Result.failure(Exception("No multi-lang movies available")))
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "v2.6.0: Multi-Lang parse error: ${e.message}")
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // ============================================
    // Series
    // ============================================

    fun getSeriesCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        val cacheKey = cacheManager.getCategoryKey("series")
        
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            // let is inline, so this return leaves getSeriesCategories itself and skips the
            // network call. A parse error is swallowed and the code falls through to a fresh
            // request.
            cacheManager.getCache(cacheKey)?.let {
                try {
                    val response = gson.fromJson(it, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {}
            }
        }

        val wrappedUrl = "${routeManager.getApiBaseUrl()}/api/v1/content/series/categories"
        
        makeAuthenticatedRequest(
            url = wrappedUrl,
            responseType = CategoriesResponse::class.java
        ) { result ->
            if (result.isSuccess) {
                val response = result.getOrNull()
                // Only successful results are cached. Failures leave any earlier cache entry in
                // place.
                cacheManager.saveCache(cacheKey, gson.toJson(response))
            }
            callback(result)
        }
    }

    /**
     * Geo series categories are cached under a fixed key, so every caller shares one cached copy
     * regardless of route. A cached entry that fails to parse falls through to a network fetch.
     */
    fun getEnhancedSeriesCategories(forceRefresh: Boolean = false, callback: (Result<GeoSeriesCategoriesResponse>) -> Unit) {
        val cacheKey = "enhanced_series_categories"
        
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            cacheManager.getCache(cacheKey)?.let {
                try {
                    val response = gson.fromJson(it, GeoSeriesCategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {}
            }
        }

        val url = "${routeManager.getGeoSeriesBaseUrl()}/api/categories"
        val request = Request.Builder().url(url).get().build()
        
        // Callbacks run on an OkHttp worker thread, not the main thread, so UI updates must be
        // posted by the caller.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val parsed = gson.fromJson(it.body?.string(), GeoSeriesCategoriesResponse::class.java)
                            // The parsed object is re-serialised before saving, so the cache holds
                            // Gson's form of the model rather than the raw body, and unknown
                            // fields are dropped.
                            cacheManager.saveCache(cacheKey, gson.toJson(parsed))
                            callback(Result.success(parsed))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else {
                        callback(Result.failure(Exception("Failed to fetch series categories: ${it.code}")))
                    }
                }
            }
        })
    }

    fun getEnhancedSeries(
        categoryId: String, 
        page: Int = 1, 
        limit: Int = 50, 
        forceRefresh: Boolean = false, 
        callback: (Result<GeoSeriesListResponse>) -> Unit
    ) {
        // The key holds only category and page. A cached page is served for any limit, so page 2
        // of category "7" is stored as "enhanced_series_cat_7_p2".
        val cacheKey = "enhanced_series_cat_${categoryId}_p$page"
        
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            // As above, a successful cache read returns from getEnhancedSeries, and an unreadable
            // entry triggers a refetch.
            cacheManager.getCache(cacheKey)?.let {
                try {
                    val response = gson.fromJson(it, GeoSeriesListResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {}
            }
        }

        // GEO-SPECIFIC ENDPOINT: /api/category/{id}/series
        val url = "${routeManager.getGeoSeriesBaseUrl()}/api/category/$categoryId/series?page=$page&limit=$limit"
        val request = Request.Builder().url(url).get().build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val parsed = gson.fromJson(it.body?.string(), GeoSeriesListResponse::class.java)
                            // Each page is cached under its own key, so refreshing one page leaves
                            // the others untouched.
                            cacheManager.saveCache(cacheKey, gson.toJson(parsed))
                            callback(Result.success(parsed))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else {
                        callback(Result.failure(Exception("Failed to fetch series: ${it.code}")))
                    }
                }
            }
        })
    }

}
