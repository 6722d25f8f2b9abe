package com.example.kayaliott.api

import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.ProvidersHealthResponse
import com.example.kayaliott.models.RegistryResponse
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class ApiService(
    private val client: OkHttpClient,
    private val gson: Gson,
    private val cacheManager: CacheManager,
    private val routeManager: RouteConnectionManager
) {

    fun getSeriesEpisodes(
        seriesId: Int,
        forceRefresh: Boolean = false,
        callback: (Result<GeoEpisodesResponse>) -> Unit
    ) {
        // Check cache first (skip if forceRefresh)
        val cacheKey = "series_episodes_$seriesId"
        // forceRefresh only skips reading the cache; a successful fetch below still overwrites the
        // entry.
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    // On a cache hit the callback runs on the calling thread before this method
                    // returns; on the network path it runs later on an OkHttp callback thread.
                    val episodesResponse = gson.fromJson(cached, GeoEpisodesResponse::class.java)
                    callback(Result.success(episodesResponse))
                    // Returning here skips the network request; a parse failure falls through to
                    // it instead.
                    return
                } catch (e: Exception) {
                    // Cache corrupted, continue with network request
                }
            }
        }

        val baseUrl = routeManager.getGeoSeriesBaseUrl()
        val url = "$baseUrl/api/series/$seriesId/episodes"
        val request = Request.Builder().url(url).get().build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return for a non-2xx
                // status.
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
        // Missing credentials become empty strings, so the placeholders are still removed. A
        // template with no placeholders is returned unchanged.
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
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val xtreamBaseUrl = routeManager.getStreamingBaseUrl()
        // For example, episodeId "42" with "mkv" ends in "/42.mkv".
        return "$xtreamBaseUrl/series/$username/$password/$episodeId.$containerExtension"
    }

    /**
     * Returns HLS URL for an episode.
     * Format: {streamingBaseUrl}/series/{username}/{password}/{episodeId}.mp4
     */
    fun getEpisodeHlsUrl(episodeId: String): String {
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        // The extension is always mp4, so this gives the same URL as the fallback with its default
        // extension.
        return "$baseUrl/series/$username/$password/$episodeId.mp4"
    }

    /**
     * Fetches the providers from the registry on the IO dispatcher,
     * falling back to cached data when the request fails.
     */
    suspend fun fetchSeriesProvidersSync(): Result<RegistryResponse> {
        // execute() blocks, so the whole fetch runs on the IO dispatcher instead of the caller's
        // context.
        return withContext(Dispatchers.IO) {
            // Check if we have valid cached data first
            val cacheKey = "series_providers_registry"
            
            // The outer catch covers both network errors and parse errors, and sends both to the
            // stale-cache fallback.
            try {
                if (cacheManager.isCacheValid(cacheKey)) {
                    val cached = cacheManager.getCache(cacheKey)
                    if (cached != null) {
                        try {
                            val response = gson.fromJson(cached, RegistryResponse::class.java)
                            println("ApiService: Using cached providers (${response.providers.size} providers)")
                            // This label exits the whole withContext block, so no request is
                            // built.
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
                        // Only the status code is kept; the response body is not read.
                        return@withContext Result.failure(Exception("HTTP ${it.code}"))
                    }
                    
                    val responseBody = it.body?.string()
                    if (responseBody != null) {
                        // Parsing before saving means a body that fails to parse throws into the
                        // outer catch and is never cached.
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
                    val expiredCache = cacheManager.getCache(cacheKey)
                    if (expiredCache != null) {
                        val fallbackResponse = gson.fromJson(expiredCache, RegistryResponse::class.java)
                        println("ApiService: Using expired cache after exception (${fallbackResponse.providers.size} providers)")
                        return@withContext Result.success(fallbackResponse)
                    }
                } catch (cacheException: Exception) {
                    // Cache is also corrupted
                }
                
                // Returns the original fetch exception, not any error raised while reading the
                // fallback cache.
                return@withContext Result.failure(e)
            }
        }
    }

    /**
     * Fetches the providers' health status from the registry.
     */
    suspend fun fetchProvidersHealthSync(): Result<ProvidersHealthResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val registryUrl = routeManager.getSeriesRegistryUrl()
                val url = "$registryUrl/api/providers/health"
                
                println("ApiService: Checking providers health: $url")
                
                val request = Request.Builder().url(url).get().build()
                // No cache is read or written for health checks, so any failure is returned to the
                // caller.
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

    companion object
}
