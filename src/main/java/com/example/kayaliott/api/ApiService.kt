package com.example.kayaliott.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.EnhancedLoginResponse
import com.example.kayaliott.models.LoginResponse
import com.example.kayaliott.models.Pagination
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.User
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class ApiService(private val context: Context) {
    companion object {
        private const val PREFS_NAME = "iptv_auth"
    }

    /**
     * Both timeouts apply to every request this instance makes, including login and the Fresh
     * Movies server.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cacheManager = CacheManager(context)

    // RouteConnectionManager for dynamic URL selection
    private val routeManager = RouteConnectionManager.getInstance(context)

    // Routing manager for live channels
    private val liveRoutingManager = LiveChannelRoutingManager(context)

    init {
        // Clear routing cache on app launch
        liveRoutingManager.clearCache()
        android.util.Log.d("ApiService", "Routing cache cleared on app launch")
    }

    // Unified movie categories cache, valid for 5 minutes
    private val UNIFIED_CATEGORIES_CACHE_DURATION = 300000L
    private var unifiedMovieCategoriesCache: CategoriesResponse? = null
    private var unifiedMovieCategoriesCacheTime = 0L

    init {
        Log.d("ApiService", "v1.17.0: Unified categories cache cleared on init")
    }

    // Multi-language cache lifetime (10 days)
    private val MULTILANG_CACHE_TTL_MS = TimeUnit.DAYS.toMillis(10)

    fun login(username: String, password: String, callback: (Result<LoginResponse>) -> Unit) {
        val deviceId = getDeviceId()
        val deviceInfo = mapOf(
            "model" to Build.MODEL,
            "os" to "Android ${Build.VERSION.RELEASE}",
            "app_version" to "1.0.0"
        )

        val requestBody = mapOf(
            "username" to username,
            "password" to password,
            "device_id" to deviceId,
            "device_info" to deviceInfo
        )

        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/auth/login")
            .post(body)
            .build()

        // OkHttp calls both methods on its own worker thread, so every callback here runs off the
        // main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the body on every branch, including when parsing throws.
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val responseBody = response.body?.string()
                            // Gson returns null for a null body, so the success check then throws
                            // and the catch below reports a failure instead of crashing the
                            // callback thread.
                            val loginResponse = gson.fromJson(responseBody, EnhancedLoginResponse::class.java)

                            if (loginResponse.success) {
                                // Save tokens to SharedPreferences
                                saveTokens(
                                    accessToken = loginResponse.access_token!!,
                                    refreshToken = loginResponse.refresh_token!!,
                                    expiresIn = loginResponse.expires_in ?: 14400,
                                    username = username,
                                    password = password
                                )

                                // Save enhanced subscription info including days remaining
                                saveEnhancedUserInfo(loginResponse.user)

                                // Create LoginResponse for callback
                                val user = loginResponse.user
                                Log.d("ApiService", "Login: saved user info, days remaining: ${user?.subscription_days_remaining}")

                                // The caller receives only four user fields. Anything else, such
                                // as days remaining, is available only through what
                                // saveEnhancedUserInfo stored.
                                val simplifiedResponse = LoginResponse(
                                    success = loginResponse.success,
                                    access_token = loginResponse.access_token,
                                    refresh_token = loginResponse.refresh_token,
                                    expires_in = loginResponse.expires_in,
                                    token_type = loginResponse.token_type,
                                    user = user?.let {
                                        User(
                                            username = it.username,
                                            `package` = it.`package`,
                                            expiry_date = it.expiry_date,
                                            max_connections = it.max_connections
                                        )
                                    },
                                    error = loginResponse.error
                                )

                                callback(Result.success(simplifiedResponse))
                            } else {
                                callback(Result.failure(Exception(loginResponse.error ?: "Login failed")))
                            }
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else {
                        // Non-2xx replies carry only the status code. Their body is never read.
                        callback(Result.failure(Exception("Login failed: ${response.code}")))
                    }
                }
            }
        })
    }

    fun getLiveChannels(
        page: Int = 1,
        limit: Int = 30,
        categoryId: String? = null,
        forceRefresh: Boolean = false,
        callback: (Result<ContentResponse>) -> Unit
    ) {
        val cacheKey = cacheManager.getContentKey("live", categoryId)

        // Try cache first for page 1 (unless force refresh)
        if (page == 1 && !forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cachedData = cacheManager.getCache(cacheKey)
            if (cachedData != null) {
                try {
                    // A cached entry that no longer parses is ignored, and the request falls
                    // through to the network.
                    val response = gson.fromJson(cachedData, ContentResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache invalid, continue to network request
                }
            }
        }

        val urlBuilder = StringBuilder("${routeManager.getApiBaseUrl()}/api/v1/content/live/streams?page=$page&limit=$limit")
        if (categoryId != null) {
            urlBuilder.append("&category_id=$categoryId")
        }

        makeAuthenticatedRequest(
            urlBuilder.toString(),
            ContentResponse::class.java
        ) { result ->
            result.onSuccess { response ->
                // Save to cache (only for page 1)
                if (page == 1) {
                    val jsonString = gson.toJson(response)
                    cacheManager.saveCache(cacheKey, jsonString)
                }
            }
            callback(result)
        }
    }

    fun getMovies(
        page: Int = 1,
        limit: Int = 30,
        categoryId: String? = null,
        includeValidation: Boolean = true,
        forceRefresh: Boolean = false,
        callback: (Result<ContentResponse>) -> Unit
    ) {
        // Route fresh_movies category to Fresh Movies server
        if (categoryId == "fresh_movies") {
            getFreshMoviesList(page, limit, callback)
            return
        }

        // Route MegaOTT categories to getMegaottMoviesList()
        if (categoryId != null && categoryId.startsWith("megaott_")) {
            // Extract category ID from megaott_XXX format
            val megaottCategoryId = categoryId.removePrefix("megaott_")
            getMegaottMoviesList(megaottCategoryId, page, limit, callback)
            return
        }
        val cacheKey = cacheManager.getContentKey("movies", categoryId)

        // Try cache first for page 1 (unless force refresh)
        if (page == 1 && !forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cachedData = cacheManager.getCache(cacheKey)
            if (cachedData != null) {
                try {
                    val response = gson.fromJson(cachedData, ContentResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache invalid, continue to network request
                }
            }
        }

        val urlBuilder = StringBuilder("${routeManager.getApiBaseUrl()}/api/v1/content/movies?page=$page&limit=$limit")
        if (categoryId != null) {
            urlBuilder.append("&category_id=$categoryId")
        }
        if (includeValidation) {
            urlBuilder.append("&include_validation=true")
        }

        makeAuthenticatedRequest(
            urlBuilder.toString(),
            ContentResponse::class.java
        ) { result ->
            result.onSuccess { response ->
                // Save to cache (only for page 1)
                if (page == 1) {
                    val jsonString = gson.toJson(response)
                    cacheManager.saveCache(cacheKey, jsonString)
                }
            }
            callback(result)
        }
    }

    /**
     * Fetch Fresh Movies list from the Fresh Movies server.
     * Parses response and converts to StreamItem format for compatibility.
     */
    private fun getFreshMoviesList(
        page: Int,
        limit: Int,
        callback: (Result<ContentResponse>) -> Unit
    ) {
        val freshMoviesUrl = routeManager.getFreshMoviesBaseUrl()
        val urlBuilder = StringBuilder("$freshMoviesUrl/api/movies/list?page=$page&limit=$limit")

        android.util.Log.d("ApiService", "v1.17.0: Fetching Fresh Movies list: ${urlBuilder}")

        val request = Request.Builder()
            .url(urlBuilder.toString())
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        callback(Result.failure(Exception("HTTP ${resp.code}")))
                        // use is inline, so this returns from onResponse and the response is still
                        // closed.
                        return
                    }
                    try {
                        val body = resp.body?.string()
                        val json = gson.fromJson(body, JsonObject::class.java)
                        // A missing "data" member gives null and then an empty list. A non-array
                        // value throws and becomes a failure.
                        val dataArray = json.getAsJsonArray("data")
                        val paginationJson = json.getAsJsonObject("pagination")

                        // Parse movies to StreamItem format
                        val items = dataArray?.map { element ->
                            val obj = element.asJsonObject
                            // Missing fields fall back to 0 and "Unknown". category_id is fixed to
                            // "fresh_movies" so these items match the category that routed here.
                            StreamItem(
                                stream_id = obj.get("movie_id")?.asInt ?: 0,
                                name = obj.get("title")?.asString ?: "Unknown",
                                type = "movie",
                                stream_icon = obj.get("poster_url")?.asString,
                                category_id = "fresh_movies",
                                rating = obj.get("rating")?.asString,
                                epg_channel_id = null,
                                movie_duration = null,
                                container_extension = null,
                                cdn_sources = null
                            )
                        } ?: emptyList()

                        // When the server sends no pagination block, the total falls back to the
                        // size of this page only, so the page count covers just the items
                        // received.
                        val totalMovies = paginationJson?.get("total_movies")?.asInt ?: items.size
                        // Ceiling division gives the page count, e.g. 61 movies at limit 30 give
                        // (61 + 29) / 30 = 3 pages. A limit of zero or less is reported as a
                        // single page instead of dividing by zero.
                        val totalPages = if (limit > 0) (totalMovies + limit - 1) / limit else 1

                        val pagination = Pagination(
                            page = paginationJson?.get("page")?.asInt ?: page,
                            limit = paginationJson?.get("limit")?.asInt ?: limit,
                            total_items = totalMovies,
                            total_pages = totalPages,
                            has_next = paginationJson?.get("has_next")?.asBoolean ?: false,
                            has_previous = paginationJson?.get("has_prev")?.asBoolean ?: false
                        )

                        // The last two arguments are positional and passed as null.
                        val contentResponse = ContentResponse(
                            success = true,
                            data = items,
                            pagination = pagination,
                            null,
                            null
                        )

                        callback(Result.success(contentResponse))
                    } catch (e: Exception) {
                        android.util.Log.e("ApiService", "v1.17.0: Fresh Movies parse error: ${e.message}")
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

}
