package com.example.kayaliott.api

import android.content.SharedPreferences
import com.example.kayaliott.models.DevicesResponse
import com.example.kayaliott.models.EnhancedLoginResponse
import com.example.kayaliott.models.EnhancedUserInfo
import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.LoginHistoryResponse
import com.example.kayaliott.models.NotificationApiResponse
import com.example.kayaliott.models.RevokeDeviceResponse
import com.example.kayaliott.models.SeriesCategoriesResponse
import com.example.kayaliott.models.SeriesProvider
import com.example.kayaliott.network.RouteConnectionManager
import com.google.gson.Gson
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

class ApiService {

    private val client: OkHttpClient
    private val gson: Gson
    private val prefs: SharedPreferences
    private val routeManager: RouteConnectionManager

    companion object {
        private const val KEY_ENHANCED_USER_INFO = "enhanced_user_info"
    }

    // Build URL for direct calls to the provider
    // Uses the IP of the current API base URL + provider's port
    private fun buildProviderUrl(provider: SeriesProvider): String {
        // Extract port from provider's stored URL
        try {
            val uri = java.net.URI(provider.apiBaseUrl)
            val port = uri.port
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
     * Get movie metadata
     * Endpoint: /api/v1/content/movies/{stream_id}/metadata
     */
    fun getMovieMetadata(streamId: Int, callback: (Result<com.example.kayaliott.models.MovieMetadataResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/movies/$streamId/metadata"
        makeAuthenticatedRequest(url, com.example.kayaliott.models.MovieMetadataResponse::class.java, callback)
    }

    fun getLoginHistory(limit: Int = 5, callback: (Result<LoginHistoryResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/login-history?limit=$limit"
        makeAuthenticatedRequest(url, LoginHistoryResponse::class.java, callback)
    }

    fun getDevices(callback: (Result<DevicesResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/devices"
        makeAuthenticatedRequest(url, DevicesResponse::class.java, callback)
    }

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
        if (userInfo == null) return
        val json = gson.toJson(userInfo)
        prefs.edit().putString(KEY_ENHANCED_USER_INFO, json).apply()
    }

    // Get enhanced user info
    fun getEnhancedUserInfo(): EnhancedUserInfo? {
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
        val baseUrl = routeManager.getApiBaseUrl().replace(":8080", ":9191")
        val url = "$baseUrl/api/v1/notifications"

        android.util.Log.d("ApiService", "Fetching notifications from: $url")

        makeAuthenticatedRequest(url, NotificationApiResponse::class.java, callback)
    }

}
