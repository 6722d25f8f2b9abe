package com.example.kayaliott.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.example.kayaliott.models.NotificationApiResponse
import com.example.kayaliott.models.RefreshTokenResponse
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.example.kayaliott.utils.ImageCacheManager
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

class ApiService(private val context: Context) {
    internal val client = OkHttpClient()
    internal val gson = Gson()
    private val prefs = context.getSharedPreferences("xtream_prefs", Context.MODE_PRIVATE)
    internal val cacheManager = CacheManager()
    private val routeManager = RouteConnectionManager.getInstance()

    companion object {
        private const val TOKEN_REFRESH_THRESHOLD = 15 * 60 * 1000
    }

    fun clearAllCredentials() {
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
        Log.d("ApiService", "All credentials cleared (force logout)")
    }
    suspend fun getNotificationsSync(): Result<NotificationApiResponse> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = routeManager.getApiBaseUrl()

            val notificationUrl = baseUrl.replace(":8080", ":9191")

            val url = "$notificationUrl/api/v1/notifications"

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $accessToken")
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val json = response.body?.string()
                val notifications = gson.fromJson(json, NotificationApiResponse::class.java)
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

    private fun <T> makeAuthenticatedRequest(
        url: String,
        responseType: Class<T>,
        callback: (Result<T>) -> Unit
    ) {
        // Check if token is expiring soon and refresh proactively
        if (isTokenExpiringSoon()) {
            refreshAccessToken { refreshResult ->
                if (refreshResult.isSuccess) {
                    executeAuthenticatedRequest(url, responseType, callback, retryOn401 = true)
                } else {
                    callback(Result.failure(Exception("Session expired - Please login again")))
                }
            }
        } else {
            executeAuthenticatedRequest(url, responseType, callback, retryOn401 = true)
        }
    }

    private fun <T> executeAuthenticatedRequest(
        url: String,
        responseType: Class<T>,
        callback: (Result<T>) -> Unit,
        retryOn401: Boolean = true
    ) {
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

    private fun buildAuthenticatedRequest(url: String): Request {
        val token = accessToken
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
        val expiryTime = System.currentTimeMillis() + (expiresIn * 1000L)

        prefs.edit {
            putString("access_token", accessToken)
            putString("refresh_token", refreshToken)
            putLong("token_expiry", expiryTime)
            putString("username", username)
            putString("password", password)
        }
    }

    private val accessToken: String?
        get() = prefs.getString("access_token", null)

    val username: String?
        get() = prefs.getString("username", null)

    private val password: String?
        get() = prefs.getString("password", null)

    private val refreshToken: String?
        get() = prefs.getString("refresh_token", null)

    private val tokenExpiry: Long
        get() = prefs.getLong("token_expiry", 0L)

    private fun isTokenExpiringSoon(): Boolean {
        val expiryTime = tokenExpiry
        if (expiryTime == 0L) return false

        val currentTime = System.currentTimeMillis()
        val timeUntilExpiry = expiryTime - currentTime

        // Return true if token expires within 15 minutes
        return timeUntilExpiry <= TOKEN_REFRESH_THRESHOLD
    }

    private fun isTokenExpired(): Boolean {
        val expiryTime = tokenExpiry
        if (expiryTime == 0L) return true
        return System.currentTimeMillis() >= expiryTime
    }

    fun refreshAccessToken(callback: (Result<RefreshTokenResponse>) -> Unit) {
        val refreshTokenValue = refreshToken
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

                            if (refreshResponse.success) {
                                // Update tokens
                                saveTokens(
                                    accessToken = refreshResponse.access_token!!,
                                    refreshToken = refreshResponse.refresh_token!!,
                                    expiresIn = refreshResponse.expires_in ?: 14400,
                                    username = username ?: "",
                                    password = password ?: ""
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
        if (!isLoggedIn()) {
            callback(Result.failure(Exception("Not logged in")))
            return
        }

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
                val savedPassword = password

                if (savedUsername != null && savedPassword != null) {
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

    fun logout() {
        cacheManager.clearAllCaches()
        ImageCacheManager.clearCache(context)
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }

    fun getMovieStreamUrl(streamId: Int, containerExtension: String): String {
        val username = this.username ?: ""
        val password = this.password ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/hls/movie/$streamId/$username/$password/master.m3u8"
    }
}
