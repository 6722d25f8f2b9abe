/*
 * Client for a streaming app's backends. It logs in, keeps the session in SharedPreferences, and
 * fetches live channels, movies, series and categories from several base URLs picked by
 * RouteConnectionManager. It also builds playback URLs that embed the stored username and
 * password. Calls to the main API go through makeAuthenticatedRequest, which refreshes a token
 * close to expiry before sending and retries once after a 401; the other servers are called
 * without an Authorization header. Many list and category reads try CacheManager first and write
 * back after a network success. Tokens, expiry, credentials, device id and user info share one
 * preferences file, so logout and clearAllCredentials wipe them together.
 */
package com.example.kayaliott.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.config.ServerRoute
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.DevicesResponse
import com.example.kayaliott.models.EnhancedLoginResponse
import com.example.kayaliott.models.EnhancedUserInfo
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.GeoSeriesCategoriesResponse
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.LoginHistoryResponse
import com.example.kayaliott.models.LoginResponse
import com.example.kayaliott.models.MultiLangCategoriesResponse
import com.example.kayaliott.models.MultiLangMoviesResponse
import com.example.kayaliott.models.NotificationApiResponse
import com.example.kayaliott.models.Pagination
import com.example.kayaliott.models.ProvidersHealthResponse
import com.example.kayaliott.models.RefreshTokenResponse
import com.example.kayaliott.models.RegistryResponse
import com.example.kayaliott.models.RevokeDeviceResponse
import com.example.kayaliott.models.SearchResponse
import com.example.kayaliott.models.SeriesCategoriesResponse
import com.example.kayaliott.models.SeriesProvider
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.User
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.example.kayaliott.utils.ImageCacheManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * API Service
 * - Fresh Movies as virtual category
 * - Megaott categories
 * - Multi-Language Movies as virtual category
 */
class ApiService(private val context: Context) {
    companion object {
        /**
         * Every instance opens the same private preferences file, so tokens, credentials and the
         * device id written by one ApiService are seen by any other.
         */
        private const val PREFS_NAME = "iptv_auth"
        private const val TAG = "ApiService"
        /**
         * Key for the EnhancedUserInfo JSON that saveEnhancedUserInfo writes and
         * getEnhancedUserInfo reads back.
         */
        private const val KEY_ENHANCED_USER_INFO = "enhanced_user_info"
        /**
         * 15 × 60 × 1000 = 900,000 ms. isTokenExpiringSoon compares the remaining Long lifetime
         * against it, so a token with 900,000 ms or less left counts as expiring soon.
         */
        private const val TOKEN_REFRESH_THRESHOLD = 15 * 60 * 1000
    }

    /**
     * Shared client: 10 s to connect, 30 s to read. The short-timeout clients below are derived
     * from it with newBuilder, so they share its connection pool and dispatcher instead of opening
     * new ones.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Plain Gson with no custom adapters, so model property names must match the JSON keys
     * exactly. Being internal, it is reachable from the rest of the module.
     */
    internal val gson = Gson()
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Disk cache keyed by strings. Every cached read in this class parses the stored JSON inside a
     * try and falls through to the network if parsing throws.
     */
    private val cacheManager = CacheManager(context)

    // RouteConnectionManager for dynamic URL selection
    private val routeManager = RouteConnectionManager.getInstance(context)

    // Routing manager for live channels
    private val liveRoutingManager = LiveChannelRoutingManager(context)

    /**
     * Property initializers and init blocks run in text order, so this block must stay below the
     * liveRoutingManager declaration. Placed above it, the property would still be unset when
     * clearCache runs.
     */
    init {
        // Clear routing cache on app launch
        liveRoutingManager.clearCache()
        android.util.Log.d("ApiService", "Routing cache cleared on app launch")
    }

    // Unified movie categories cache, valid for 5 minutes
    private val UNIFIED_CATEGORIES_CACHE_DURATION = 300000L
    /**
     * Whole merged result of getUnifiedMovieCategories, held in memory per ApiService instance. It
     * is separate from the CacheManager entries and disappears with the instance.
     */
    private var unifiedMovieCategoriesCache: CategoriesResponse? = null
    /**
     * Time the merged list was stored, 0 until the first merge. With the 300,000 ms window, a list
     * stored at t = 1,000,000 is served until t = 1,299,999.
     */
    private var unifiedMovieCategoriesCacheTime = 0L

    /**
     * Runs after the unified-cache fields above are initialized, so at this point the cache is
     * null and its timestamp 0. The block itself only logs.
     */
    init {
        Log.d("ApiService", "v1.17.0: Unified categories cache cleared on init")
    }

    /**
     * Cache TTL for Multi-Language responses.
     */
    private val MULTILANG_CACHE_TTL_MS = 4L * 60 * 60 * 1000

    /**
     * Posts the credentials with a persistent device id and device details. On success it saves
     * tokens, credentials and user info, then narrows EnhancedLoginResponse to the smaller
     * LoginResponse for the caller. validateAndRefreshToken also calls this to log in again with
     * stored credentials.
     */
    fun login(username: String, password: String, callback: (Result<LoginResponse>) -> Unit) {
        // Reuses the id kept in prefs, so repeated logins from this install present the same
        // device until the preferences file is cleared.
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

        // Gson serialises the nested device_info map as a JSON object inside the body.
        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/auth/login")
            .post(body)
            .build()

        // The callback runs on an OkHttp dispatcher thread, not on the thread that called login.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including after the callback has
                // returned.
                response.use {
                    if (response.isSuccessful) {
                        // The callback runs once, after the try: a callback that throws is not reported as a failure.
                        val result: Result<LoginResponse> = try {
                            val responseBody = response.body?.string()
                            val loginResponse = gson.fromJson(responseBody, EnhancedLoginResponse::class.java)

                            // A 2xx reply with success = false ends as a failure carrying the
                            // server's error text, or a generic message when error is null. A
                            // success reply missing either token throws at a !!, before saveTokens
                            // runs, and is reported as a failure with nothing saved.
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

                                // Only four user fields are copied into User. The rest of
                                // EnhancedUserInfo, such as days remaining, can be read only
                                // through getEnhancedUserInfo, which was saved just above.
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

                                Result.success(simplifiedResponse)
                            } else {
                                Result.failure(Exception(loginResponse.error ?: "Login failed"))
                            }
                        } catch (e: Exception) {
                            Result.failure(e)
                        }
                        callback(result)
                    } else {
                        // Any non-2xx status is reported with only its code. The body is not read,
                        // so no server error text reaches the caller.
                        callback(Result.failure(Exception("Login failed: ${response.code}")))
                    }
                }
            }
        })
    }

    /**
     * Pages through live streams from the main API. Only page 1 is read from and written to the
     * cache, under a key built from the category without the limit. A page-1 call with limit 30
     * and a later one with limit 100 therefore share one entry while it is valid.
     */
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
            // If the cached JSON fails to parse, the error is swallowed and the method falls
            // through to the network, whose successful page-1 answer then overwrites the entry.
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

        // categoryId is appended without URL encoding, so it must already be usable as a query
        // value.
        val urlBuilder = StringBuilder("${routeManager.getApiBaseUrl()}/api/v1/content/live/streams?page=$page&limit=$limit")
        if (categoryId != null) {
            urlBuilder.append("&category_id=$categoryId")
        }

        // Goes through the proactive token check and the single 401 retry. A successful page 1 is
        // re-serialised with Gson and cached before the caller sees it, so the cache holds Gson's
        // round-trip of the response rather than the raw body.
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
     * Dispatches on categoryId. The literal fresh_movies and any id starting with megaott_ go to
     * other servers and bypass the cache, includeValidation and forceRefresh. Every other id, or
     * null, goes to the main API with the same page-1 caching as getLiveChannels.
     */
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
            // Fresh Movies pages are never stored in CacheManager, so every call reaches the
            // network.
            getFreshMoviesList(page, limit, callback)
            return
        }

        // Route MegaOTT categories to getMegaottMoviesList()
        if (categoryId != null && categoryId.startsWith("megaott_")) {
            // Extract category ID from megaott_XXX format
            val megaottCategoryId = categoryId.removePrefix("megaott_")
            // For megaott_27 the server receives category_id=27. removePrefix strips a single
            // leading occurrence, so megaott_megaott_5 would be sent as megaott_5.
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
        // The flag is sent only when true; false leaves the parameter out rather than sending
        // include_validation=false.
        if (includeValidation) {
            urlBuilder.append("&include_validation=true")
        }

        // The cache key depends on the category only, not on includeValidation. A page 1 cached
        // from a call with validation is therefore returned to a later call without it, and the
        // reverse.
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
        // This server takes page and limit directly and receives no Authorization header.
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
                        return
                    }
                    // The callback runs once, after the try: a callback that throws is not reported as a failure.
                    val contentResponse = try {
                        val body = resp.body?.string()
                        val json = gson.fromJson(body, JsonObject::class.java)
                        // Both lookups return null when the key is absent. A body without data
                        // yields an empty list, and one without pagination falls back to the
                        // request's own page and limit.
                        val dataArray = json.getAsJsonArray("data")
                        val paginationJson = json.getAsJsonObject("pagination")

                        // Parse movies to StreamItem format
                        val items = dataArray?.map { element ->
                            val obj = element.asJsonObject
                            // Each entry becomes a StreamItem tagged fresh_movies, so passing that
                            // category_id back to getMovies lands here again. A missing movie_id
                            // becomes 0 and a missing title becomes Unknown.
                            StreamItem(
                                stream_id = obj.get("movie_id")?.asInt ?: 0,
                                name = obj.get("title")?.asString ?: "Unknown",
                                stream_type = "movie",
                                stream_icon = obj.get("poster_url")?.asString,
                                category_id = "fresh_movies",
                                rating = obj.get("rating")?.asString,
                                epg_channel_id = null,
                                movie_duration = null,
                                container_extension = null,
                                cdn_sources = null
                            )
                        } ?: emptyList()

                        // When total_movies is absent, the size of this page stands in. A page of
                        // 30 items with limit 30 then gives (30 + 29) / 30 = 1 page.
                        val totalMovies = paginationJson?.get("total_movies")?.asInt ?: items.size
                        // Ceiling division: 95 movies at limit 30 give (95 + 29) / 30 = 4 pages. A
                        // limit of 0 would divide by zero, so it yields 1 page instead.
                        val totalPages = if (limit > 0) (totalMovies + limit - 1) / limit else 1

                        // has_next and has_previous come only from the server (the latter from
                        // has_prev) and default to false. getMegaottMoviesList instead derives
                        // both from the counts.
                        val pagination = Pagination(
                            page = paginationJson?.get("page")?.asInt ?: page,
                            limit = paginationJson?.get("limit")?.asInt ?: limit,
                            total_items = totalMovies,
                            total_pages = totalPages,
                            has_next = paginationJson?.get("has_next")?.asBoolean ?: false,
                            has_previous = paginationJson?.get("has_prev")?.asBoolean ?: false
                        )

                        // Passed positionally; the last two ContentResponse fields are null.
                        ContentResponse(
                            success = true,
                            data = items,
                            pagination = pagination,
                            null,
                            null
                        )
                    } catch (e: Exception) {
                        android.util.Log.e("ApiService", "v1.17.0: Fresh Movies parse error: ${e.message}")
                        callback(Result.failure(e))
                        return
                    }
                    callback(Result.success(contentResponse))
                }
            }
        })
    }

    
    /**
     * Fetches one category from the server at getMegaottBaseUrl, which pages with per_page instead
     * of limit. Each entry becomes a StreamItem whose category is megaott_ plus the id, which
     * restores the id getMovies received.
     */
    private fun getMegaottMoviesList(categoryId: String, page: Int, limit: Int, callback: (Result<ContentResponse>) -> Unit) {
        val megaottUrl = "${routeManager.getMegaottBaseUrl()}/api/movies/list?category_id=$categoryId&page=$page&per_page=$limit"
        
        android.util.Log.d("ApiService", "v1.17.0: Fetching Megaott movies: $megaottUrl")
        
        val request = Request.Builder().url(megaottUrl).get().build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
            
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val jsonResponse = gson.fromJson(it.body?.string(), JsonObject::class.java)
                            val moviesArray = jsonResponse.getAsJsonArray("data")
                            // A missing total becomes 0. That makes hasMore false and total pages
                            // (0 + 29) / 30 = 0, even when this page holds movies.
                            val totalCount = jsonResponse.get("total")?.asInt ?: 0
                            
                            val movies = moviesArray?.map { movieJson ->
                                val movie = movieJson.asJsonObject
                                // Prefixes are removed in this order: "EN| MULTI| Title" becomes
                                // "Title", but "MULTI| EN| Title" becomes "EN| Title", because the
                                // EN| check has already run.
                                val name = (movie.get("name")?.asString ?: "Unknown").removePrefix("EN| ").removePrefix("MULTI| ")
                                // The poster comes from stream_icon, falling back to poster_url.
                                // The last four positional StreamItem fields are null.
                                StreamItem(
                                    movie.get("stream_id")?.asInt ?: 0,
                                    name,
                                    "movie",
                                    movie.get("stream_icon")?.asString ?: movie.get("poster_url")?.asString,
                                    "megaott_$categoryId",
                                    movie.get("rating")?.asString,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            } ?: emptyList()
                            
                            // Page 2, limit 30, total 95: 60 < 95, so more remain. On page 4, 120
                            // < 95 is false. has_previous is simply page > 1.
                            val hasMore = (page * limit) < totalCount
                            // Same ceiling division as the Fresh Movies path: (95 + 29) / 30 = 4.
                            val totalPages = if (limit > 0) (totalCount + limit - 1) / limit else 1
                            
                            val pagination = Pagination(page, limit, totalCount, totalPages, hasMore, page > 1)
                            
                            val contentResponse = ContentResponse(true, movies, pagination, null, null)
                            callback(Result.success(contentResponse))
                        } catch (e: Exception) {
                            android.util.Log.e("ApiService", "v1.17.0: Megaott parse error: ${e.message}")
                            callback(Result.failure(e))
                        }
                    } else {
                        callback(Result.failure(Exception("HTTP ${it.code}")))
                    }
                }
            }
        })
    }
    
    /**
     * Series pages from the main API, cached only for page 1 like movies, with no routing to other
     * servers. A corrupt cache entry is ignored silently and replaced by the next successful
     * fetch.
     */
    fun getSeries(page: Int = 1, limit: Int = 30, categoryId: String? = null, includeValidation: Boolean = true, forceRefresh: Boolean = false, callback: (Result<ContentResponse>) -> Unit) {
        val cacheKey = cacheManager.getContentKey("series", categoryId)
        
        if (page == 1 && !forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, ContentResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                }
            }
        }
        
        val urlBuilder = StringBuilder("${routeManager.getApiBaseUrl()}/api/v1/content/series?page=$page&limit=$limit")
        if (categoryId != null) urlBuilder.append("&category_id=$categoryId")
        if (includeValidation) urlBuilder.append("&include_validation=true")
        
        // getOrNull guards the write, so a success holding a null value is passed on but not
        // cached.
        makeAuthenticatedRequest(urlBuilder.toString(), ContentResponse::class.java) { result ->
            if (result.isSuccess && page == 1) {
                result.getOrNull()?.let { data ->
                    cacheManager.saveCache(cacheKey, gson.toJson(data))
                }
            }
            callback(result)
        }
    }
    
    /**
     * Never cached. The query is form-encoded with URLEncoder, so spaces become + and "tom &
     * jerry" is sent as tom+%26+jerry.
     */
    fun search(query: String, includeValidation: Boolean = true, callback: (Result<SearchResponse>) -> Unit) {
        val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
        val urlBuilder = StringBuilder("${routeManager.getApiBaseUrl()}/api/v1/search?q=$encodedQuery")
        if (includeValidation) urlBuilder.append("&include_validation=true")
        makeAuthenticatedRequest(urlBuilder.toString(), SearchResponse::class.java, callback)
    }
    
    /**
     * Category lists are cached on every call, not only for a first page. forceRefresh skips the
     * read, but a successful fetch still replaces the entry.
     */
    fun getLiveCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        val cacheKey = cacheManager.getCategoryKey("live")
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                }
            }
        }
        
        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/live/categories"
        makeAuthenticatedRequest(url, CategoriesResponse::class.java) { result ->
            if (result.isSuccess) {
                result.getOrNull()?.let { data ->
                    cacheManager.saveCache(cacheKey, gson.toJson(data))
                }
            }
            callback(result)
        }
    }
    
    /**
     * Same cache pattern as getLiveCategories for the main API's movie categories.
     * getUnifiedMovieCategories passes its own forceRefresh here, so a forced unified reload
     * bypasses this cache too.
     */
    fun getMovieCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        val cacheKey = cacheManager.getCategoryKey("movies")
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                }
            }
        }
        
        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/movies/categories"
        makeAuthenticatedRequest(url, CategoriesResponse::class.java) { result ->
            if (result.isSuccess) {
                result.getOrNull()?.let { data ->
                    cacheManager.saveCache(cacheKey, gson.toJson(data))
                }
            }
            callback(result)
        }
    }
    
    /**
     * Merges four sources into one category list: the Fresh Movies virtual category, the
     * multi-language virtual category, the categories from getMegaottBaseUrl and the main API's
     * movie categories. All four requests start together. Each handler records its part under the
     * lock and then counts itself in, and the merge runs when the count reaches four.
     */
    fun getUnifiedMovieCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        val currentTime = System.currentTimeMillis()
        // Read into a local so the null check and its later use see the same reference, even if a
        // merge on another thread replaces the field in between.
        val cachedCategories = unifiedMovieCategoriesCache
        
        if (!forceRefresh && cachedCategories != null && 
            (currentTime - unifiedMovieCategoriesCacheTime) < UNIFIED_CATEGORIES_CACHE_DURATION) {
            android.util.Log.d("ApiService", "v2.6.0: Using cached unified categories (${cachedCategories.categories.size} items)")
            callback(Result.success(cachedCategories))
            return
        }
        
        // Result slots, written by the four handlers and read by checkComplete. Every access is
        // under lock, because the handlers can run on different OkHttp threads at once.
        var fetchedFreshMoviesCategory: Category? = null
        val megaottCategories = mutableListOf<Category>()
        val mobileApiCategories = mutableListOf<Category>()
        var multiLangCategory: Category? = null
        
        // A local monitor, so concurrent calls each merge only their own four results. Only the
        // two in-memory cache fields are shared between calls.
        val lock = Any()
        var completedCalls = 0
        // Must equal the number of sources started below. A smaller value would merge before every
        // source answered; a larger one would never reach the merge.
        val totalCalls = 4
        
        android.util.Log.d("ApiService", "v2.6.1: Starting to fetch all 4 category sources...")
        
        // Merges the four sources once every request has answered, successful or not
        fun checkComplete() {
            // The increment is under the lock, so two handlers finishing together cannot read the
            // same count. The merge runs in the call that brings the count to four.
            synchronized(lock) {
                completedCalls++
                if (completedCalls >= totalCalls) {
                    // The order is fixed whatever order the responses arrived in: Fresh Movies,
                    // multi-language, the getMegaottBaseUrl categories, then the main API's. A
                    // failed source is just missing; with only the main API reachable, the list
                    // holds only its categories.
                    val combined = mutableListOf<Category>()
                    
                    fetchedFreshMoviesCategory?.let { combined.add(it) }
                    
                    multiLangCategory?.let { combined.add(it) }
                    
                    combined.addAll(megaottCategories)
                    combined.addAll(mobileApiCategories)
                    
                    android.util.Log.d("ApiService", "v2.6.1: Unified categories complete: ${combined.size} total")
                    android.util.Log.d("ApiService", "v2.6.1: Order: Fresh(${if (fetchedFreshMoviesCategory != null) "✓" else "✗"}), MultiLang(${if (multiLangCategory != null) "✓" else "✗"}), Mega(${megaottCategories.size}), Mobile(${mobileApiCategories.size})")
                    
                    // The result is a success even when all four sources failed and the list is
                    // empty, and that list is cached for the full window like any other.
                    val response = CategoriesResponse(true, combined.toList(), combined.size)
                    unifiedMovieCategoriesCache = response
                    unifiedMovieCategoriesCacheTime = System.currentTimeMillis()
                    // The caller's callback runs inside the synchronized block, on the thread of
                    // whichever handler finished last.
                    callback(Result.success(response))
                }
            }
        }
        
        // Failures are only logged. Each handler falls through to checkComplete either way, so one
        // unreachable server cannot stall the merge.
        fetchFreshMoviesAsCategory { result ->
            synchronized(lock) {
                result.onSuccess { category ->
                    fetchedFreshMoviesCategory = category
                    android.util.Log.d("ApiService", "v2.6.1: ✅ Fresh Movies: ${category.category_name}")
                }
                result.onFailure { e ->
                    android.util.Log.w("ApiService", "v2.6.1: ❌ Fresh Movies unavailable: ${e.message}")
                }
            }
            checkComplete()
        }
        
        fetchMultiLangMoviesAsCategory { result ->
            synchronized(lock) {
                result.onSuccess { category ->
                    multiLangCategory = category
                    android.util.Log.d("ApiService", "v2.6.1: ✅ Multi-Lang Movies: ${category.category_name}")
                }
                result.onFailure { e ->
                    android.util.Log.w("ApiService", "v2.6.1: ❌ Multi-Lang unavailable: ${e.message}")
                }
            }
            checkComplete()
        }
        
        fetchMegaottAsCategories { result ->
            synchronized(lock) {
                result.onSuccess { categories ->
                    megaottCategories.addAll(categories)
                    android.util.Log.d("ApiService", "v2.6.1: ✅ Megaott: ${categories.size} categories")
                }
                result.onFailure { e ->
                    android.util.Log.w("ApiService", "v2.6.1: ❌ Megaott unavailable: ${e.message}")
                }
            }
            checkComplete()
        }
        
        // Unlike the other three, this source can answer straight from CacheManager on the calling
        // thread. It alone goes through token refresh and the 401 retry.
        getMovieCategories(forceRefresh) { result ->
            synchronized(lock) {
                result.onSuccess { response ->
                    mobileApiCategories.addAll(response.categories)
                    android.util.Log.d("ApiService", "v2.6.1: ✅ Mobile API: ${response.categories.size} categories")
                }
                result.onFailure { e ->
                    android.util.Log.w("ApiService", "v2.6.1: ❌ Mobile API unavailable: ${e.message}")
                }
            }
            checkComplete()
        }
    }
    

    // ============================================
    // v1.17.0: Fresh Movies as Category
    // ============================================

    private fun fetchFreshMoviesAsCategory(callback: (Result<Category>) -> Unit) {
        // limit=1 keeps the body small; only pagination.total_movies is used, as the category's
        // movie count.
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
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("HTTP ${it.code}")))
                        return
                    }
                    
                    try {
                        val body = it.body?.string()
                        val json = gson.fromJson(body, JsonObject::class.java)
                        val pagination = json.getAsJsonObject("pagination")
                        // A body without pagination still succeeds with a count of 0. Unlike the
                        // multi-language source, a Fresh Movies category with no movies is kept in
                        // the list.
                        val totalMovies = pagination?.get("total_movies")?.asInt ?: 0
                        
                        // The id equals the literal getMovies checks for, so opening this category
                        // routes to getFreshMoviesList.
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
        // This call uses a client with 5 s connect and read timeouts. An unreachable server
        // therefore holds up the unified merge by about 5 s of connect time instead of the shared
        // client's 10 s.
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
                        
                        // Categories whose movie_count is missing or not above 0 are dropped. A
                        // missing category_id gives the bare id megaott_, which getMovies would
                        // route to getMegaottMoviesList with an empty id.
                        val categories = categoriesArray?.mapNotNull { elem ->
                            val obj = elem.asJsonObject
                            val movieCount = obj.get("movie_count")?.asInt ?: 0
                            if (movieCount <= 0) return@mapNotNull null
                            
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
        // Asks the multi-language backend for stats and turns total_movies into one virtual
        // category. A count of 0 or a missing stats object is reported as a failure, so the
        // unified list leaves the category out.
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
                        
                        if (totalMovies > 0) {
                            // movieCount is carried as a string, as in the other virtual
                            // categories built here.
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
        // Same cache-then-authenticated-fetch pattern as the movie and live category lists, here
        // for series.
        val cacheKey = cacheManager.getCategoryKey("series")
        
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            cacheManager.getCache(cacheKey)?.let {
                try {
                    val response = gson.fromJson(it, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    // return inside the let lambda is a non-local return from getSeriesCategories,
                    // allowed because let is inline. It skips the network fetch entirely.
                    return
                } catch (e: Exception) {}
            }
        }

        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/series/categories"
        
        makeAuthenticatedRequest(
            url = url,
            responseType = CategoriesResponse::class.java
        ) { result ->
            if (result.isSuccess) {
                val response = result.getOrNull()
                cacheManager.saveCache(cacheKey, gson.toJson(response))
            }
            callback(result)
        }
    }

    /**
     * Reads series categories from the server at getGeoSeriesBaseUrl without authentication. The
     * cache key is fixed, so it does not change when the active route changes.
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
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val parsed = gson.fromJson(it.body?.string(), GeoSeriesCategoriesResponse::class.java)
                            // The parsed object is re-serialised before caching, so any JSON
                            // fields that GeoSeriesCategoriesResponse does not declare are not
                            // kept.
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

    /**
     * Pages series of one category from the same geo server. Each category and page gets its own
     * entry, e.g. category 7, page 2 is stored under enhanced_series_cat_7_p2. The limit is not
     * part of the key.
     */
    fun getEnhancedSeries(
        categoryId: String, 
        page: Int = 1, 
        limit: Int = 50, 
        forceRefresh: Boolean = false, 
        callback: (Result<GeoSeriesListResponse>) -> Unit
    ) {
        val cacheKey = "enhanced_series_cat_${categoryId}_p$page"
        
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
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

    /**
     * One cache entry per series holds all its episodes. forceRefresh skips the read, but a
     * successful fetch replaces the entry either way.
     */
    fun getSeriesEpisodes(
        seriesId: Int,
        forceRefresh: Boolean = false,
        callback: (Result<GeoEpisodesResponse>) -> Unit
    ) {
        // Check cache first (skip if forceRefresh)
        val cacheKey = "series_episodes_$seriesId"
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val episodesResponse = gson.fromJson(cached, GeoEpisodesResponse::class.java)
                    callback(Result.success(episodesResponse))
                    return
                } catch (e: Exception) {
                    // Cache corrupted, continue with network request
                }
            }
        }

        // Episodes come from the geo series server without authentication, unlike
        // getSeriesEpisodesSync, which calls a registry provider directly.
        val baseUrl = routeManager.getGeoSeriesBaseUrl()
        val url = "$baseUrl/api/series/$seriesId/episodes"
        val request = Request.Builder().url(url).get().build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Failed to fetch episodes: ${it.code}")))
                        return
                    }
                    try {
                        val responseBody = it.body?.string()
                        val episodes = gson.fromJson(responseBody, GeoEpisodesResponse::class.java)

                        // Cache the result
                        val responseJson = gson.toJson(episodes)
                        cacheManager.saveCache(cacheKey, responseJson)

                        callback(Result.success(episodes))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Returns a full episode stream URL from streamUrlTemplate (supports {username} and {password} placeholders).
     */
    fun getEpisodeStreamUrl(streamUrlTemplate: String): String {
        // Missing credentials become empty strings, so a template with both placeholders still
        // yields a URL, with empty path segments where they were.
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        return streamUrlTemplate
            .replace("{username}", username)
            .replace("{password}", password)
    }

    /**
     * Returns a fallback stream URL for an episode.
     * Format: {xtreamBaseUrl}/series/{username}/{password}/{episodeId}.{containerExtension}
     * 
     * @param episodeId The episode ID
     * @param containerExtension Container format (e.g., "mp4", "mkv", "avi")
     * @return Direct stream URL for the episode
     */
    fun getEpisodeStreamUrlFallback(episodeId: String, containerExtension: String = "mp4"): String {
        // The extension is used as given, so mkv for episode 123 gives
        // .../series/<user>/<password>/123.mkv. The base comes from the streaming route, not from
        // the geo series server.
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val xtreamBaseUrl = routeManager.getStreamingBaseUrl()
        return "$xtreamBaseUrl/series/$username/$password/$episodeId.$containerExtension"
    }

    /**
     * Returns HLS URL for an episode.
     * Format: {streamingBaseUrl}/series/{username}/{password}/{episodeId}.mp4
     */
    fun getEpisodeHlsUrl(episodeId: String): String {
        // Produces the same path as getEpisodeStreamUrlFallback(episodeId, "mp4").
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/series/$username/$password/$episodeId.mp4"
    }

    /**
     * Fetches the providers from the registry on the IO dispatcher,
     * falling back to cached data when the request fails.
     */
    suspend fun fetchSeriesProvidersSync(): Result<RegistryResponse> {
        // Tries, in order: a valid cached registry, then a network fetch, then the same cache
        // entry read without the validity check when the fetch returns non-2xx or throws. A
        // successful fetch caches the raw body, not a Gson round-trip.
        return withContext(Dispatchers.IO) {
            // Check if we have valid cached data first
            val cacheKey = "series_providers_registry"
            
            try {
                if (cacheManager.isCacheValid(cacheKey)) {
                    val cached = cacheManager.getCache(cacheKey)
                    if (cached != null) {
                        try {
                            val response = gson.fromJson(cached, RegistryResponse::class.java)
                            println("ApiService: Using cached providers (${response.providers.size} providers)")
                            return@withContext Result.success(response)
                        } catch (e: Exception) {
                            println("ApiService: Cache corrupted, fetching from network: ${e.message}")
                        }
                    }
                }
                
                // Fetch from registry
                val registryUrl = routeManager.getSeriesRegistryUrl()
                val url = "$registryUrl/api/providers"
                
                println("ApiService: Fetching providers from registry: $url")
                
                val request = Request.Builder().url(url).get().build()
                // execute blocks the thread; that is acceptable here because the whole block runs
                // on Dispatchers.IO.
                val response = client.newCall(request).execute()
                
                response.use {
                    if (!it.isSuccessful) {
                        println("ApiService: Registry fetch failed with HTTP ${it.code}")
                        // Try to use expired cache as fallback
                        val expiredCache = cacheManager.getCache(cacheKey)
                        if (expiredCache != null) {
                            try {
                                val fallbackResponse = gson.fromJson(expiredCache, RegistryResponse::class.java)
                                println("ApiService: Using expired cache as fallback (${fallbackResponse.providers.size} providers)")
                                return@withContext Result.success(fallbackResponse)
                            } catch (e: Exception) {
                                // Fallback cache also corrupted
                            }
                        }
                        return@withContext Result.failure(Exception("HTTP ${it.code}"))
                    }
                    
                    // A null body fails without trying the old cache. A body Gson cannot turn into
                    // a registry throws into the catch below instead, which does try it.
                    val responseBody = it.body?.string()
                    if (responseBody != null) {
                        val registryResponse = gson.fromJson(responseBody, RegistryResponse::class.java)
                        
                        // Cache the result
                        cacheManager.saveCache(cacheKey, responseBody)
                        
                        println("ApiService: Successfully fetched ${registryResponse.providers.size} providers from registry")
                        return@withContext Result.success(registryResponse)
                    } else {
                        println("ApiService: Empty response body from registry")
                        return@withContext Result.failure(Exception("Empty response"))
                    }
                }
            } catch (e: Exception) {
                println("ApiService: Registry fetch exception: ${e.message}")
                
                // Try to use expired cache as fallback
                try {
                    // This catch covers network errors and parse failures alike. If the stale
                    // entry also fails to parse, the original exception is returned, not the cache
                    // error.
                    val expiredCache = cacheManager.getCache(cacheKey)
                    if (expiredCache != null) {
                        val fallbackResponse = gson.fromJson(expiredCache, RegistryResponse::class.java)
                        println("ApiService: Using expired cache after exception (${fallbackResponse.providers.size} providers)")
                        return@withContext Result.success(fallbackResponse)
                    }
                } catch (cacheException: Exception) {
                    // Cache is also corrupted
                }
                
                return@withContext Result.failure(e)
            }
        }
    }

    /**
     * Fetches the providers' health status from the registry.
     */
    suspend fun fetchProvidersHealthSync(): Result<ProvidersHealthResponse> {
        // No cache and no fallback: any non-2xx status, network error or parse failure becomes a
        // failed Result.
        return withContext(Dispatchers.IO) {
            try {
                val registryUrl = routeManager.getSeriesRegistryUrl()
                val url = "$registryUrl/api/providers/health"
                
                println("ApiService: Checking providers health: $url")
                
                val request = Request.Builder().url(url).get().build()
                val response = client.newCall(request).execute()
                
                response.use {
                    if (!it.isSuccessful) {
                        println("ApiService: Health check failed with HTTP ${it.code}")
                        return@withContext Result.failure(Exception("HTTP ${it.code}"))
                    }
                    
                    val healthResponse = gson.fromJson(it.body?.string(), ProvidersHealthResponse::class.java)
                    println("ApiService: Health check: ${healthResponse.healthyProviders}/${healthResponse.totalProviders} providers healthy")
                    return@withContext Result.success(healthResponse)
                }
            } catch (e: Exception) {
                println("ApiService: Health check exception: ${e.message}")
                return@withContext Result.failure(e)
            }
        }
    }

    // Build URL for direct calls to the provider
    // Uses the IP of the current API base URL + provider's port
    private fun buildProviderUrl(provider: SeriesProvider): String {
        // Extract port from provider's stored URL
        try {
            val uri = java.net.URI(provider.apiBaseUrl)
            val port = uri.port
            // URI.port is -1 when the URL names no port, so such providers are used unchanged.
            if (port <= 0) {
                println("ApiService: No port in provider URL, using original: ${provider.apiBaseUrl}")
                return provider.apiBaseUrl
            }

            // Use the same IP as our API connection
            val apiBaseUrl = routeManager.getApiBaseUrl()
            val apiUri = java.net.URI(apiBaseUrl)
            val selectedIp = apiUri.host

            val rebuiltUrl = "http://$selectedIp:$port"
            println("ApiService: Rebuilt provider URL: ${provider.apiBaseUrl} → $rebuiltUrl")
            return rebuiltUrl
        } catch (e: Exception) {
            println("ApiService: Failed to rebuild provider URL: ${e.message}")
            return provider.apiBaseUrl
        }
    }

    /**
     * Calls the provider directly at the URL from buildProviderUrl, with no Authorization header
     * and no cache. Every error comes back as a failed Result rather than a thrown exception.
     */
    suspend fun getSeriesCategoriesSync(provider: SeriesProvider): Result<SeriesCategoriesResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${buildProviderUrl(provider)}/series/categories")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Result.success(gson.fromJson(response.body?.string(), SeriesCategoriesResponse::class.java))
                    } else {
                        Result.failure(IOException("Get series categories failed: ${response.code}"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * categoryId, page and limit go into the query exactly as given.
     */
    suspend fun getSeriesSync(provider: SeriesProvider, categoryId: String, page: Int = 1, limit: Int = 50): Result<GeoSeriesListResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${buildProviderUrl(provider)}/series?category_id=$categoryId&page=$page&limit=$limit")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Result.success(gson.fromJson(response.body?.string(), GeoSeriesListResponse::class.java))
                    } else {
                        Result.failure(IOException("Get series failed: ${response.code}"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun getSeriesEpisodesSync(provider: SeriesProvider, seriesId: Int): Result<GeoEpisodesResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${buildProviderUrl(provider)}/series/$seriesId/episodes")
                    .build()
                // use closes the response even when parsing throws; the exception then turns into
                // a failed Result in the catch.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Result.success(gson.fromJson(response.body?.string(), GeoEpisodesResponse::class.java))
                    } else {
                        Result.failure(IOException("Get series episodes failed: ${response.code}"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * The episodes of a series of a registry provider, all seasons in one list. Throws when the
     * provider is unknown or a request fails.
     */
    suspend fun getProviderSeriesEpisodes(providerCode: String, seriesId: Int): List<GeoEpisode> {
        // first throws NoSuchElementException when no provider has this code. getOrThrow rethrows
        // a failed registry or episode fetch. The registry itself may come from a valid or stale
        // cache entry.
        val provider = fetchSeriesProvidersSync().getOrThrow().providers.first { it.code == providerCode }
        // Seasons are flattened in the order the server lists them, each keeping its own episode
        // order.
        return getSeriesEpisodesSync(provider, seriesId).getOrThrow().seasons.flatMap { it.episodes }
    }

    /**
     * Get movie metadata
     * Endpoint: /api/v1/content/movies/{stream_id}/metadata
     */
    fun getMovieMetadata(streamId: Int, callback: (Result<com.example.kayaliott.models.MovieMetadataResponse>) -> Unit) {
        // Authenticated and uncached; it goes through the proactive refresh and the single 401
        // retry.
        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/movies/$streamId/metadata"
        makeAuthenticatedRequest(url, com.example.kayaliott.models.MovieMetadataResponse::class.java, callback)
    }

    fun getLoginHistory(limit: Int = 5, callback: (Result<LoginHistoryResponse>) -> Unit) {
        // limit goes into the query as given, 5 by default.
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/login-history?limit=$limit"
        makeAuthenticatedRequest(url, LoginHistoryResponse::class.java, callback)
    }

    fun getDevices(callback: (Result<DevicesResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/devices"
        makeAuthenticatedRequest(url, DevicesResponse::class.java, callback)
    }

    /**
     * makeAuthenticatedRequest only sends GETs, so this DELETE is built here. It skips the
     * proactive expiry check and handles 401 on its own.
     */
    fun revokeDevice(deviceId: String, callback: (Result<RevokeDeviceResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/devices/$deviceId"
        val token = getAccessToken()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .delete()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val result = gson.fromJson(response.body?.string(), RevokeDeviceResponse::class.java)
                            callback(Result.success(result))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else if (response.code == 401) {
                        // After a successful refresh the whole call is sent again through
                        // revokeDevice, which reads the newly saved token. A failed refresh ends
                        // with the session-expired message.
                        refreshAccessToken { refreshResult ->
                            if (refreshResult.isSuccess) {
                                revokeDevice(deviceId, callback)
                            } else {
                                callback(Result.failure(Exception("Session expired - Please login again")))
                            }
                        }
                    } else {
                        callback(Result.failure(Exception("Revoke device failed: ${response.code}")))
                    }
                }
            }
        })
    }

    // Enhanced login with device identification
    fun loginEnhanced(username: String, password: String, callback: (Result<EnhancedLoginResponse>) -> Unit) {
        // Same endpoint and saving steps as login, but returns the full EnhancedLoginResponse and
        // also reports the manufacturer. Both methods send the same stored device id, so they log
        // in as the same device.
        val deviceId = getDeviceId()
        val deviceInfo = mapOf(
            "model" to android.os.Build.MODEL,
            "manufacturer" to android.os.Build.MANUFACTURER,
            "os" to "Android ${android.os.Build.VERSION.RELEASE}",
            "app_version" to "1.2.0"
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

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val result = gson.fromJson(response.body?.string(), EnhancedLoginResponse::class.java)
                            // expires_in defaults to 14,400 s when absent, which puts the stored
                            // expiry four hours ahead.
                            if (result.success) {
                                // Save tokens with credentials
                                saveTokens(result.access_token!!, result.refresh_token!!, result.expires_in ?: 14400, username, password)
                                // Save enhanced user info
                                saveEnhancedUserInfo(result.user)
                                callback(Result.success(result))
                            } else {
                                callback(Result.failure(Exception(result.error ?: "Login failed")))
                            }
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else {
                        callback(Result.failure(Exception("Login failed: ${response.code}")))
                    }
                }
            }
        })
    }

    // Save enhanced user info
    private fun saveEnhancedUserInfo(userInfo: EnhancedUserInfo?) {
        // A null user leaves any previously stored info in place rather than erasing it.
        if (userInfo == null) return
        val json = gson.toJson(userInfo)
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // getEnhancedUserInfo called right after sees the new value.
        prefs.edit().putString(KEY_ENHANCED_USER_INFO, json).apply()
    }

    // Get enhanced user info
    fun getEnhancedUserInfo(): EnhancedUserInfo? {
        // Returns null both when nothing was stored and when the stored JSON no longer parses as
        // EnhancedUserInfo.
        val json = prefs.getString(KEY_ENHANCED_USER_INFO, null) ?: return null
        return try {
            gson.fromJson(json, EnhancedUserInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get all active notifications from the API
     * Endpoint: GET /api/v1/notifications
     */
    fun getNotifications(callback: (Result<NotificationApiResponse>) -> Unit) {
        // Notifications are served on port 9191, so swap port 8080 in the base URL for 9191
        val baseUrl = routeManager.getApiBaseUrl().replace(":${ServerConfig.STREAMING_PORT}", ":${ServerConfig.API_PORT}")
        // If the base URL does not contain the STREAMING_PORT suffix, replace changes nothing and
        // the request goes to the base URL as it is.
        val url = "$baseUrl/api/v1/notifications"

        android.util.Log.d("ApiService", "Fetching notifications from: $url")

        // Unlike getNotificationsSync, this path refreshes a token close to expiry and retries
        // once on 401.
        makeAuthenticatedRequest(url, NotificationApiResponse::class.java, callback)
    }

    /**
     * Wipes the entire preferences file, not only tokens. The device id, remember-me choice and
     * saved user info go too, so the next login generates a new device id. Unlike logout, the disk
     * and image caches are kept.
     */
    fun clearAllCredentials() {
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
        Log.d("ApiService", "All credentials cleared (force logout)")
    }
    /**
     * Blocking variant on Dispatchers.IO. It sends the stored token as it is, with no expiry check
     * or refresh, and turns a 401 into a failure asking for a new login.
     */
    suspend fun getNotificationsSync(): Result<NotificationApiResponse> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = routeManager.getApiBaseUrl()

            val notificationUrl = baseUrl.replace(":${ServerConfig.STREAMING_PORT}", ":${ServerConfig.API_PORT}")

            val url = "$notificationUrl/api/v1/notifications"

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${getAccessToken()}")
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val json = response.body?.string()
                val notifications = gson.fromJson(json, NotificationApiResponse::class.java)
                // The safe calls mean a body without data or notifications logs 0 items instead of
                // throwing.
                Log.d("ApiService", "Notifications fetched: ${notifications.data?.notifications?.size ?: 0} items")
                Result.success(notifications)
            } else if (response.code == 401) {
                Log.w("ApiService", "Notifications: Unauthorized (401)")
                Result.failure(Exception("Unauthorized - Please login again"))
            } else {
                Log.e("ApiService", "Notifications failed: ${response.code}")
                Result.failure(Exception("Failed to fetch notifications: ${response.code}"))
            }

        } catch (e: Exception) {
            Log.e("ApiService", "Notifications error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Entry point for authenticated GETs to the main API. A stored expiry of 0 counts as not
     * expiring soon, so such a session sends directly and relies on the 401 path. With 15 minutes
     * or less left, the token is refreshed first; a failed refresh fails the call without sending
     * it.
     */
    private fun <T> makeAuthenticatedRequest(
        url: String,
        responseType: Class<T>,
        callback: (Result<T>) -> Unit
    ) {
        // Check if token is expiring soon and refresh proactively
        if (isTokenExpiringSoon()) {
            refreshAccessToken { refreshResult ->
                if (refreshResult.isSuccess) {
                    // retryOn401 stays true even after a proactive refresh, so a 401 can still
                    // trigger one more refresh and repeat.
                    executeAuthenticatedRequest(url, responseType, callback, retryOn401 = true)
                } else {
                    callback(Result.failure(Exception("Session expired - Please login again")))
                }
            }
        } else {
            executeAuthenticatedRequest(url, responseType, callback, retryOn401 = true)
        }
    }

    /**
     * Sends one request and sorts the reply. 2xx is parsed into responseType; a first 401 triggers
     * refreshAccessToken and a single repeat with retryOn401 false; a second 401 ends as
     * unauthorized; any other status reports its code.
     */
    private fun <T> executeAuthenticatedRequest(
        url: String,
        responseType: Class<T>,
        callback: (Result<T>) -> Unit,
        retryOn401: Boolean = true
    ) {
        // The request is built from the token stored at this moment, so the repeat after a refresh
        // carries the token saveTokens has just written.
        val request = buildAuthenticatedRequest(url)

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    when {
                        response.isSuccessful -> {
                            try {
                                val result = gson.fromJson(response.body?.string(), responseType)
                                callback(Result.success(result))
                            } catch (e: Exception) {
                                callback(Result.failure(e))
                            }
                        }
                        // use closes this response as soon as the branch returns, before the
                        // refresh completes; the retry is a separate call.
                        response.code == 401 && retryOn401 -> {
                            // 401 Unauthorized - token expired, refresh and retry once
                            refreshAccessToken { refreshResult ->
                                if (refreshResult.isSuccess) {
                                    // Retry the request with new token
                                    executeAuthenticatedRequest(url, responseType, callback, retryOn401 = false)
                                } else {
                                    callback(Result.failure(Exception("Session expired - Please login again")))
                                }
                            }
                        }
                        response.code == 401 -> {
                            // Already retried - give up
                            callback(Result.failure(Exception("Unauthorized - Please login again")))
                        }
                        else -> {
                            // Other error statuses are not retried and their body is not read.
                            callback(Result.failure(Exception("Request failed: ${response.code}")))
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
        })
    }

    /**
     * The only auth header is Bearer followed by whatever access token is stored.
     */
    private fun buildAuthenticatedRequest(url: String): Request {
        val token = getAccessToken()
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .build()
    }
    private fun saveTokens(
        accessToken: String,
        refreshToken: String,
        expiresIn: Int,
        username: String,
        password: String
    ) {
        // Multiplying by 1000L makes the product a Long, so large expires_in values cannot
        // overflow Int: 14,400 s puts the expiry 14,400,000 ms after now.
        val expiryTime = System.currentTimeMillis() + (expiresIn * 1000L)

        // The androidx edit extension applies the batch asynchronously by default, and all five
        // values are committed together.
        prefs.edit {
            putString("access_token", accessToken)
            putString("refresh_token", refreshToken)
            putLong("token_expiry", expiryTime)
            putString("username", username)
            putString("password", password)
        }
    }

    private fun getAccessToken(): String? = prefs.getString("access_token", null)

    // Read as apiService.username and as getUsername(); the JVM name keeps the two apart
    @get:JvmName("usernameValue")
    val username: String?
        get() = prefs.getString("username", null)

    fun getUsername(): String? = username

    private fun getPassword(): String? = prefs.getString("password", null)

    /**
     * Read from prefs on every access, so the next refresh always uses the token that the last
     * refresh saved.
     */
    private val refreshToken: String?
        get() = prefs.getString("refresh_token", null)

    /**
     * 0 when no login ever stored an expiry; the two checks below treat that 0 in opposite ways.
     */
    private val tokenExpiry: Long
        get() = prefs.getLong("token_expiry", 0L)

    private fun isTokenExpiringSoon(): Boolean {
        val expiryTime = tokenExpiry
        // Without a stored expiry the token counts as fine here, while isTokenExpired treats the
        // same case as expired.
        if (expiryTime == 0L) return false

        val currentTime = System.currentTimeMillis()
        // Negative once the token has expired, which also counts as expiring soon. With 10 minutes
        // left, 600,000 ≤ 900,000 gives true; with 20 minutes it gives false.
        val timeUntilExpiry = expiryTime - currentTime

        // Return true if token expires within 15 minutes
        return timeUntilExpiry <= TOKEN_REFRESH_THRESHOLD
    }

    private fun isTokenExpired(): Boolean {
        val expiryTime = tokenExpiry
        if (expiryTime == 0L) return true
        // At the exact expiry millisecond the token already counts as expired.
        return System.currentTimeMillis() >= expiryTime
    }

    /**
     * Exchanges the stored refresh token for a new pair and saves both with a new expiry.
     * makeAuthenticatedRequest, executeAuthenticatedRequest, revokeDevice and
     * validateAndRefreshToken all call it and each decide what a failure means.
     */
    fun refreshAccessToken(callback: (Result<RefreshTokenResponse>) -> Unit) {
        val refreshTokenValue = refreshToken
        // Without a stored refresh token it fails at once, without sending a request.
        if (refreshTokenValue == null) {
            callback(Result.failure(Exception("No refresh token available")))
            return
        }

        val requestBody = mapOf("refresh_token" to refreshTokenValue)
        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/auth/refresh")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val refreshResponse = gson.fromJson(
                                response.body?.string(),
                                RefreshTokenResponse::class.java
                            )

                            // saveTokens also rewrites username and password from their current
                            // values. Absent ones are stored as empty strings, after which
                            // getUsername and getPassword return "" instead of null.
                            if (refreshResponse.success) {
                                // Update tokens
                                saveTokens(
                                    accessToken = refreshResponse.access_token!!,
                                    refreshToken = refreshResponse.refresh_token!!,
                                    expiresIn = refreshResponse.expires_in ?: 14400,
                                    username = username ?: "",
                                    password = getPassword() ?: ""
                                )
                                callback(Result.success(refreshResponse))
                            } else {
                                callback(Result.failure(Exception(
                                    refreshResponse.error ?: "Token refresh failed"
                                )))
                            }
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else {
                        // A non-2xx reply leaves the stored tokens and expiry untouched.
                        callback(Result.failure(Exception(
                            "Token refresh failed: ${response.code}"
                        )))
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
        })
    }

    // Validate the stored token, refreshing it or logging in again if needed
    fun validateAndRefreshToken(callback: (Result<Boolean>) -> Unit) {
        // Logged in means only that an access token is stored; expiry is checked separately below.
        if (!isLoggedIn()) {
            callback(Result.failure(Exception("Not logged in")))
            return
        }

        // Succeeds without a request only when the token is neither past expiry nor within 15
        // minutes of it. A missing expiry counts as expired, so that case always goes on to
        // refresh.
        if (!isTokenExpired() && !isTokenExpiringSoon()) {
            callback(Result.success(true))
            return
        }

        // Token is expired or expiring soon - refresh behind the scenes
        refreshAccessToken { result ->
            if (result.isSuccess) {
                callback(Result.success(true))
            } else {
                // Refresh failed - try re-login with saved credentials
                val savedUsername = username
                val savedPassword = getPassword()

                if (savedUsername != null && savedPassword != null) {
                    // Falls back to login, not loginEnhanced, which saves fresh tokens on success.
                    // The caller learns only true or a session-expired failure.
                    login(savedUsername, savedPassword) { loginResult ->
                        if (loginResult.isSuccess) {
                            callback(Result.success(true))
                        } else {
                            callback(Result.failure(Exception("Session expired - Please login again")))
                        }
                    }
                } else {
                    callback(Result.failure(Exception("Session expired - Please login again")))
                }
            }
        }
    }

    /**
     * Clears the disk caches and the image cache, then every preference, including the device id
     * and the remember-me settings.
     */
    fun logout() {
        cacheManager.clearAllCaches()
        ImageCacheManager.clearCache(context)
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Builds an HLS master playlist path on the streaming route: stream 42 for user u gives
     * .../hls/movie/42/u/<password>/master.m3u8.
     */
    fun getMovieStreamUrl(streamId: Int, containerExtension: String): String {
        val username = this.username ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/hls/movie/$streamId/$username/$password/master.m3u8"
    }

    // ===== MOVIES (Fresh Movies + Megaott routes) =====

    // Get movie details from Fresh Movies API
    fun getFreshMovieDetails(movieId: Int, callback: (ExternalMovieInfo?) -> Unit) {
        // Looks the movie up in page 1 of the list with limit 100. An id not among those entries
        // ends in null, as do network, HTTP and parse failures.
        val url = "${routeManager.getFreshMoviesBaseUrl()}/api/movies/list?page=1&limit=100"

        Log.d("ApiService", "v1.17.0: Fetching Fresh Movie details for ID $movieId")

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null)
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val json = gson.fromJson(response.body?.string(), JsonObject::class.java)
                            val movies = json.getAsJsonArray("data")

                            // find walks the entries in server order and takes the first one with
                            // a matching movie_id.
                            val movieData = movies?.find {
                                it.asJsonObject.get("movie_id")?.asInt == movieId
                            }?.asJsonObject

                            if (movieData != null) {
                                // A runtime of 95 becomes the string "95 min", a numeric year
                                // becomes its string form, and absent fields stay null.
                                val movieInfo = ExternalMovieInfo(
                                    id = movieData.get("movie_id")?.asInt ?: movieId,
                                    title = movieData.get("title")?.asString ?: "Unknown",
                                    posterUrl = movieData.get("poster_url")?.asString,
                                    streamUrl = movieData.get("stream_url")?.asString,
                                    rating = movieData.get("rating")?.asString,
                                    year = movieData.get("year")?.asInt?.toString(),
                                    description = movieData.get("overview")?.asString,
                                    duration = movieData.get("runtime")?.asInt?.let { "$it min" },
                                    genre = movieData.get("genre")?.asString
                                )
                                Log.d("ApiService", "v1.17.0: Fresh Movie found: ${movieInfo.title}, year=${movieInfo.year}, rating=${movieInfo.rating}, genre=${movieInfo.genre}")
                                callback(movieInfo)
                            } else {
                                Log.w("ApiService", "v1.17.0: Fresh Movie ID $movieId not found in response")
                                callback(null)
                            }
                        } catch (e: Exception) {
                            Log.e("ApiService", "v1.17.0: Error parsing Fresh Movies: ${e.message}")
                            callback(null)
                        }
                    } else {
                        callback(null)
                    }
                }
            }
        })
    }

    // Get movie stream URL from Fresh Movies API
    fun getFreshMovieStreamUrl(movieId: Int, callback: (String?) -> Unit) {
        // Same lookup as getFreshMovieDetails, but returns only stream_url; null when the movie or
        // that field is missing.
        val url = "${routeManager.getFreshMoviesBaseUrl()}/api/movies/list?page=1&limit=100"
        Log.d("ApiService", "v1.17.0: Fetching Fresh Movies for ID $movieId")

        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(null)
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val json = gson.fromJson(response.body?.string(), JsonObject::class.java)
                            val movies = json.getAsJsonArray("data")
                            val movieData = movies?.find { it.asJsonObject.get("movie_id")?.asInt == movieId }?.asJsonObject
                            val streamUrl = movieData?.get("stream_url")?.asString
                            Log.d("ApiService", "v1.17.0: Fresh Movie stream URL: $streamUrl")
                            callback(streamUrl)
                        } catch (e: Exception) {
                            Log.e("ApiService", "v1.17.0: Error parsing Fresh Movies: ${e.message}")
                            callback(null)
                        }
                    } else callback(null)
                }
            }
        })
    }

    // Get movie details from Megaott API by searching every category
    fun getMegaottMovieDetails(movieId: Int, callback: (ExternalMovieInfo?) -> Unit) {
        // Works in two stages: the category list first, then one movie-list request per category
        // with up to 1,000 entries each, all in flight together. The search state is shared by
        // those requests through Ref holders handed to MegaottMovieDetailsCallback.
        val categoryUrl = "${routeManager.getMegaottBaseUrl()}/api/categories"

        Log.d("ApiService", "v1.17.0: Fetching Megaott movie details for ID $movieId")

        val request = Request.Builder().url(categoryUrl).get().build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(null)
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val categories = gson.fromJson(response.body?.string(), JsonObject::class.java)
                                .getAsJsonArray("categories")

                            // Ref.ObjectRef and Ref.IntRef are mutable boxes, so every
                            // per-category callback sees the same found value and the same
                            // counter, passed along with the total and the caller's callback.
                            val foundInfo = Ref.ObjectRef<ExternalMovieInfo?>()
                            val categoriesChecked = Ref.IntRef()
                            val totalCategories = categories?.size() ?: 0

                            // No categories, or no categories array at all, ends at once with
                            // null.
                            if (totalCategories == 0) {
                                callback(null)
                                return
                            }

                            categories?.forEach { category ->
                                val categoryId = category.asJsonObject.get("category_id")?.asString ?: return@forEach
                                // Each category is requested on page 1 only, with per_page=1000.
                                val moviesUrl = "${routeManager.getMegaottBaseUrl()}/api/movies/list?category_id=$categoryId&page=1&per_page=1000"

                                val moviesRequest = Request.Builder().url(moviesUrl).get().build()
                                client.newCall(moviesRequest).enqueue(
                                    MegaottMovieDetailsCallback(foundInfo, this@ApiService, movieId, callback, categoriesChecked, totalCategories)
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("ApiService", "v1.17.0: Error in Megaott details: ${e.message}")
                            callback(null)
                        }
                    } else callback(null)
                }
            }
        })
    }

    // Get movie stream URL from Megaott API
    fun getMegaottMovieStreamUrl(movieId: Int, callback: (String?) -> Unit) {
        // Builds the URL locally without any request and calls back synchronously on the caller's
        // thread; the extension is always mkv.
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        val streamUrl = "$baseUrl/movie/$username/$password/$movieId.mkv"

        // The logged form shows *** in place of the password.
        Log.d("ApiService", "v1.17.0: Megaott stream URL for $movieId: $baseUrl/movie/$username/***/$movieId.mkv")

        // Return the MKV URL immediately
        callback(streamUrl)
    }

    // Check if movie has multiple audio tracks and return optimal stream URL
    fun getMovieStreamUrlWithMultiAudioCheck(movieId: Int, callback: (String?) -> Unit) {
        // Asks a check service on the streaming host whether the movie has several audio tracks
        // and, if so, picks an HLS URL on that service's port. Every other outcome, including
        // timeouts, HTTP errors and parse failures, falls back to getMovieStreamUrl, so the
        // callback always receives a URL.
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()

        // Extract host from base URL
        val serverIp = try {
            // Only the host is kept from the streaming route; its scheme and port are replaced in
            // the URLs built below.
            URI(baseUrl).host
        } catch (e: Exception) {
            ServerConfig.hostFor("10.9.8.100")
        }

        val checkUrl = "http://$serverIp:18080/check/$movieId"

        android.util.Log.d("ApiService", "v1.18.0: Checking multi-audio for movie $movieId: $checkUrl")

        // The check runs on a derived client with 3 s connect and read timeouts, so an
        // unresponsive service delays playback by seconds rather than the shared 30 s read
        // timeout.
        val request = Request.Builder().url(checkUrl).get().build()

        // Use short timeout for check (don't wait forever)
        val quickClient = client.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()

        quickClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Check failed - fallback to standard URL
                android.util.Log.w("ApiService", "v1.18.0: Multi-audio check unavailable (${e.message}), using standard URL")
                callback(getMovieStreamUrl(movieId, "mp4"))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        try {
                            val checkResponse = gson.fromJson(
                                response.body?.string(),
                                MultiAudioCheckResponse::class.java
                            )

                            // Both conditions must hold: multi_audio is true and use_port equals
                            // the port the check itself used. Any other port value is treated like
                            // a single track.
                            if (checkResponse.multi_audio && checkResponse.use_port == 18080) {
                                // Multi-audio detected! Use HLS on port 18080
                                val hlsUrl = "http://$serverIp:18080/hls/movie/$movieId/$username/$password/master.m3u8"

                                android.util.Log.d("ApiService", "v1.18.0: ✅ Multi-audio detected! ${checkResponse.audio_tracks} tracks: ${checkResponse.languages}")
                                android.util.Log.d("ApiService", "v1.18.0: Using multi-audio URL: http://$serverIp:18080/hls/movie/$movieId/$username/***/master.m3u8")

                                callback(hlsUrl)
                            } else {
                                // Single audio - use standard MP4
                                val mp4Url = getMovieStreamUrl(movieId, "mp4")

                                android.util.Log.d("ApiService", "v1.18.0: Single audio, using standard URL")

                                callback(mp4Url)
                            }
                        } catch (e: Exception) {
                            // Error parsing - fallback to standard
                            android.util.Log.e("ApiService", "v1.18.0: Error parsing multi-audio response: ${e.message}")
                            callback(getMovieStreamUrl(movieId, "mp4"))
                        }
                    } else {
                        // Response error - fallback to standard
                        android.util.Log.w("ApiService", "v1.18.0: Multi-audio check failed (HTTP ${response.code}), using standard URL")
                        callback(getMovieStreamUrl(movieId, "mp4"))
                    }
                }
            }
        })
    }

    // ===== SERIES & LIVE =====

    fun getSeriesStreamUrl(streamId: Int, containerExtension: String): String {
        // Same layout as getEpisodeStreamUrlFallback, with the id and extension from the caller:
        // stream 9 with mkv gives .../series/<user>/<password>/9.mkv.
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/series/$username/$password/$streamId.$containerExtension"
    }

    /**
     * Always uses the .ts extension on the current streaming route, without the per-channel server
     * search that getWorkingLiveStreamUrl performs.
     */
    fun getLiveStreamUrl(streamId: Int): String {
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/live/$username/$password/$streamId.ts"
    }

    // ===== INTELLIGENT ROUTING =====

    suspend fun getWorkingLiveStreamUrl(channelId: Int): String? {
        // Missing credentials end with null before any routing work starts.
        val username = getUsername() ?: return null
        val password = getPassword() ?: return null

        return try {
            // findWorkingServer suspends while it picks server and port; the URL is built only
            // when it reports a working port.
            val workingServer = liveRoutingManager.findWorkingServer(username, channelId)
            if (workingServer?.workingPort != null) {
                val url = "${workingServer.streamingUrl}/live/$username/$password/$channelId.ts"
                Log.i("ApiService", "✅ Using ${workingServer.serverName} on port ${workingServer.workingPort}")
                url
            } else {
                Log.e("ApiService", "❌ All API servers failed (France, USA, etc.)")
                null
            }
        } catch (e: Exception) {
            Log.e("ApiService", "❌ Routing exception: ${e.message}")
            null
        }
    }

    fun buildLiveStreamUrl(baseUrl: String, port: Int, streamId: Int): String? {
        val username = getUsername() ?: return null
        val password = getPassword() ?: return null
        return "$baseUrl:$port/live/$username/$password/$streamId.ts"
    }

    // ===== UTILITIES =====

    private fun getDeviceId(): String {
        // Generated once as a random UUID and stored. It survives logins but not logout or
        // clearAllCredentials, which both wipe the file.
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            // apply is enough here: a second call right after reads the in-memory value and gets
            // the same id.
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId
    }

    /**
     * True whenever an access token is stored, even an expired one.
     */
    fun isLoggedIn() = getAccessToken() != null

    fun saveRememberMe(remember: Boolean, username: String) {
        // Turning remember-me off also removes the stored name, so getRememberedUsername returns
        // null afterwards.
        prefs.edit().apply {
            putBoolean("remember_me", remember)
            if (remember) putString("remembered_username", username)
            else remove("remembered_username")
            apply()
        }
    }

    fun getRememberedUsername(): String? {
        // The flag must be set for the stored name to be returned; a name without the flag is
        // ignored.
        return if (prefs.getBoolean("remember_me", false)) {
            prefs.getString("remembered_username", null)
        } else null
    }

    /**
     * v2.6.1: Get all Multi-Language movie categories from the Distribution Engine.
     * Results are cached.
     */
    fun getMultiLangCategories(forceRefresh: Boolean, callback: (Result<MultiLangCategoriesResponse>) -> Unit) {
        // Cached for MULTILANG_CACHE_TTL_MS, 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours,
        // passed explicitly to saveCache. The stored text is the raw body.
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
                            // The raw body is saved only after it parsed and its size was logged,
                            // so a body that fails at either step is not cached.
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
        // One entry per category and page: no category on page 1 gives multilang_movies_all_page1,
        // and category 3 on page 2 gives multilang_movies_3_page2. The limit is not in the key.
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
            // category_id is added only when given, matching the all segment of the cache key.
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
        
        // Missing credentials fall back to guest rather than to empty strings, unlike the other
        // URL builders here.
        val username = getUsername() ?: "guest"
        val password = getPassword() ?: "guest"
        // The host is taken from the current route at call time, so the URL follows route changes.
        val route = routeManager.getCurrentRoute()
        
        // Extract movie_id from the stream_url path
        // Patterns: /{id}.m3u8, /{id}.mkv, /{id}.mp4
        val movieIdRegex = Regex("""/(\d+)\.(m3u8|mkv|mp4)$""")
        // The id must be digits right before a .m3u8, .mkv or .mp4 that ends the string.
        // /movies/42.mkv yields 42; /movies/42.avi, or a URL with a query after the extension,
        // falls through to the placeholder rewrite.
        val movieIdMatch = movieIdRegex.find(streamUrl)
        
        return if (movieIdMatch != null) {
            // groupValues[1] holds the digits only. The extension group is not used, so every
            // match becomes an HLS master playlist.
            val movieId = movieIdMatch.groupValues[1]
            // Build HLS Manager master playlist URL
            "http://${route.ip}:18080/hls/movie/$movieId/$username/$password/master.m3u8"
        } else {
            // Fallback: replace placeholders and rewrite 10.9.8.100 to the current route
            streamUrl
                .replace("{username}", username)
                .replace("{password}", password)
                .replace(ServerConfig.hostFor("10.9.8.100"), route.ip)
        }.also {
            // Keep the password out of the log
            val logged = if (password.isEmpty()) it else it.replace(password, "****")
            // Masking is skipped for an empty password, because replacing an empty string would
            // insert **** between every character of the URL.
            Log.d(TAG, "v2.6.1: Multi-Lang playback URL built: $logged")
        }
    }

    /**
     * Movie details returned by the lookups above. getFreshMovieDetails always fills id and title;
     * every other field may be null when the server omits it.
     */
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

    /**
     * Shape of the check service's JSON; Gson maps the snake_case property names straight to its
     * keys. Only multi_audio and use_port decide the URL, audio_tracks and languages are only
     * logged, and movie_id and playback_url are not read here.
     */
    data class MultiAudioCheckResponse(
        val movie_id: Int,
        val use_port: Int,
        val multi_audio: Boolean,
        val audio_tracks: Int = 1,
        val languages: List<String> = emptyList(),
        val playback_url: String? = null
    )

}
