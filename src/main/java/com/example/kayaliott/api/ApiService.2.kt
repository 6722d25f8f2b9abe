package com.example.kayaliott.api

import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.Pagination
import com.example.kayaliott.models.SearchResponse
import com.example.kayaliott.models.StreamItem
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

class ApiService {
    private val client: OkHttpClient
    private val gson: Gson
    private val cacheManager: CacheManager
    
    private val routeManager: RouteConnectionManager
    
    private var unifiedMovieCategoriesCache: CategoriesResponse? = null
    private var unifiedMovieCategoriesCacheTime = 0L
    private val UNIFIED_CATEGORIES_CACHE_DURATION: Long
    
    companion object
    
    private fun getMegaottMoviesList(categoryId: String, page: Int, limit: Int, callback: (Result<ContentResponse>) -> Unit) {
        val megaottUrl = "${routeManager.getMegaottBaseUrl()}/api/movies/list?category_id=$categoryId&page=$page&per_page=$limit"
        
        android.util.Log.d("ApiService", "v1.17.0: Fetching Megaott movies: $megaottUrl")
        
        val request = Request.Builder().url(megaottUrl).get().build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }
            
            override fun onResponse(call: Call, response: Response) {
                // use closes the response body on every path, including parse failures.
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val jsonResponse = gson.fromJson(it.body?.string(), JsonObject::class.java)
                            val moviesArray = jsonResponse.getAsJsonArray("data")
                            val totalCount = jsonResponse.get("total")?.asInt ?: 0
                            
                            val movies = moviesArray?.map { movieJson ->
                                val movie = movieJson.asJsonObject
                                // Only a leading tag is stripped, tried in this order. "EN| MULTI|
                                // X" loses both tags, but "MULTI| EN| X" keeps "EN| ".
                                val name = (movie.get("name")?.asString ?: "Unknown").removePrefix("EN| ").removePrefix("MULTI| ")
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
                            
                            // A page is the last one once page*limit reaches the total. For
                            // example, with total 95 and limit 30, page 3 (90) has more and page 4
                            // (120) does not.
                            val hasMore = (page * limit) < totalCount
                            // This is ceiling division: (95 + 29) / 30 = 4. A limit of 0 gives one
                            // page instead of dividing by zero.
                            val totalPages = if (limit > 0) (totalCount + limit - 1) / limit else 1
                            
                            val pagination = Pagination(page, limit, totalCount, totalPages, hasMore, page > 1)
                            
                            val contentResponse = ContentResponse(true, movies, pagination, null, null)
                            callback(Result.success(contentResponse))
                        } catch (e: Exception) {
                            android.util.Log.e("ApiService", "v1.17.0: Megaott parse error: ${e.message}")
                            callback(Result.failure(e))
                        }
                    } else {
                        // A non-2xx status is reported as a failure that carries only the status
                        // code.
                        callback(Result.failure(Exception("HTTP ${it.code}")))
                    }
                }
            }
        })
    }
    
    fun getSeries(page: Int = 1, limit: Int = 30, categoryId: String? = null, includeValidation: Boolean = true, forceRefresh: Boolean = false, callback: (Result<ContentResponse>) -> Unit) {
        val cacheKey = cacheManager.getContentKey("series", categoryId)
        
        // Only page 1 is served from cache. forceRefresh skips reading the cache but still
        // overwrites it after a successful fetch.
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
        
        makeAuthenticatedRequest(urlBuilder.toString(), ContentResponse::class.java) { result ->
            if (result.isSuccess && page == 1) {
                result.getOrNull()?.let { data ->
                    cacheManager.saveCache(cacheKey, gson.toJson(data))
                }
            }
            callback(result)
        }
    }
    
    fun search(query: String, includeValidation: Boolean = true, callback: (Result<SearchResponse>) -> Unit) {
        // URLEncoder gives form encoding, so spaces become '+'.
        val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
        val urlBuilder = StringBuilder("${routeManager.getApiBaseUrl()}/api/v1/search?q=$encodedQuery")
        if (includeValidation) urlBuilder.append("&include_validation=true")
        makeAuthenticatedRequest(urlBuilder.toString(), SearchResponse::class.java, callback)
    }
    
    fun getLiveCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        val cacheKey = cacheManager.getCategoryKey("live")
        // Category lists are cached without paging, so any valid entry is returned whole.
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
    
    fun getUnifiedMovieCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        val currentTime = System.currentTimeMillis()
        // This is a local copy so the null check below still holds when the value is used.
        val cachedCategories = unifiedMovieCategoriesCache
        
        if (!forceRefresh && cachedCategories != null && 
            (currentTime - unifiedMovieCategoriesCacheTime) < UNIFIED_CATEGORIES_CACHE_DURATION) {
            android.util.Log.d("ApiService", "v2.6.0: Using cached unified categories (${cachedCategories.categories.size} items)")
            callback(Result.success(cachedCategories))
            return
        }
        
        var fetchedFreshMoviesCategory: Category? = null
        val megaottCategories = mutableListOf<Category>()
        val mobileApiCategories = mutableListOf<Category>()
        var multiLangCategory: Category? = null
        
        val lock = Any()
        var completedCalls = 0
        val totalCalls = 4
        
        android.util.Log.d("ApiService", "v2.6.1: Starting to fetch all 4 category sources...")
        
        // Merges the four sources once every request has answered, successful or not
        fun checkComplete() {
            synchronized(lock) {
                completedCalls++
                if (completedCalls >= totalCalls) {
                    // The merge order is always Fresh, MultiLang, Megaott, then mobile API,
                    // whatever order the replies arrive in. If every source fails, the result is
                    // still a success with an empty list, and that empty result is cached too.
                    val combined = mutableListOf<Category>()
                    
                    fetchedFreshMoviesCategory?.let { combined.add(it) }
                    
                    multiLangCategory?.let { combined.add(it) }
                    
                    combined.addAll(megaottCategories)
                    combined.addAll(mobileApiCategories)
                    
                    android.util.Log.d("ApiService", "v2.6.1: Unified categories complete: ${combined.size} total")
                    android.util.Log.d("ApiService", "v2.6.1: Order: Fresh(${if (fetchedFreshMoviesCategory != null) "✓" else "✗"}), MultiLang(${if (multiLangCategory != null) "✓" else "✗"}), Mega(${megaottCategories.size}), Mobile(${mobileApiCategories.size})")
                    
                    val response = CategoriesResponse(true, combined.toList(), combined.size)
                    unifiedMovieCategoriesCache = response
                    unifiedMovieCategoriesCacheTime = System.currentTimeMillis()
                    callback(Result.success(response))
                }
            }
        }
        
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
    
}
