package com.example.kayaliott.api

import android.content.SharedPreferences
import android.util.Log
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.RouteConnectionManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.use

class ApiService {

    private lateinit var client: OkHttpClient
    private lateinit var gson: Gson
    private lateinit var prefs: SharedPreferences

    private lateinit var routeManager: RouteConnectionManager

    // ===== MOVIES (Fresh Movies + Megaott routes) =====

    // Get movie details from Fresh Movies API
    fun getFreshMovieDetails(movieId: Int, callback: (ExternalMovieInfo?) -> Unit) {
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

                            val movieData = movies?.find {
                                it.asJsonObject.get("movie_id")?.asInt == movieId
                            }?.asJsonObject

                            if (movieData != null) {
                                val movieInfo = ExternalMovieInfo(
                                    movie_id = movieData.get("movie_id")?.asInt ?: movieId,
                                    title = movieData.get("title")?.asString ?: "Unknown",
                                    poster_url = movieData.get("poster_url")?.asString,
                                    stream_url = movieData.get("stream_url")?.asString,
                                    rating = movieData.get("rating")?.asString,
                                    year = movieData.get("year")?.asInt?.toString(),
                                    overview = movieData.get("overview")?.asString,
                                    runtime = movieData.get("runtime")?.asInt?.let { "$it min" },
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

                            var foundMovie: ExternalMovieInfo? = null
                            var totalProcessed = 0
                            val totalCategories = categories?.size() ?: 0

                            if (totalCategories == 0) {
                                callback(null)
                                return
                            }

                            categories?.forEach { category ->
                                val categoryId = category.asJsonObject.get("category_id")?.asString ?: return@forEach
                                val moviesUrl = "${routeManager.getMegaottBaseUrl()}/api/movies/list?category_id=$categoryId&page=1&per_page=1000"

                                val moviesRequest = Request.Builder().url(moviesUrl).get().build()
                                client.newCall(moviesRequest).enqueue(object : Callback {
                                    override fun onFailure(call: Call, e: IOException) {
                                        totalProcessed++
                                        if (totalProcessed == totalCategories && foundMovie == null) callback(null)
                                    }
                                    override fun onResponse(call: Call, response: Response) {
                                        response.use {
                                            totalProcessed++
                                            if (foundMovie == null && response.isSuccessful) {
                                                try {
                                                    val json = gson.fromJson(response.body?.string(), JsonObject::class.java)
                                                    val movies = json.getAsJsonArray("movies")
                                                    val movieData = movies?.find { it.asJsonObject.get("id")?.asInt == movieId }?.asJsonObject

                                                    if (movieData != null) {
                                                        // Year is taken from release_date
                                                        val releaseDate = movieData.get("release_date")?.asString
                                                        val year = releaseDate?.take(4)

                                                        val movieInfo = ExternalMovieInfo(
                                                            movie_id = movieData.get("id")?.asInt ?: movieId,
                                                            title = movieData.get("name")?.asString ?: "Unknown",
                                                            poster_url = movieData.get("cover")?.asString,
                                                            stream_url = movieData.get("direct_source")?.asString,
                                                            rating = movieData.get("rating")?.asString,
                                                            year = year,
                                                            overview = movieData.get("plot")?.asString,
                                                            runtime = movieData.get("runtime")?.asString,
                                                            genre = movieData.get("genre")?.asString
                                                        )
                                                        Log.d("ApiService", "v1.17.0: Megaott movie found: ${movieInfo.title}, year=${movieInfo.year}, rating=${movieInfo.rating}, genre=${movieInfo.genre}")
                                                        foundMovie = movieInfo
                                                        callback(movieInfo)
                                                        return
                                                    }
                                                } catch (e: Exception) {
                                                    Log.e("ApiService", "v1.17.0: Error parsing Megaott category: ${e.message}")
                                                }
                                            }
                                            if (totalProcessed == totalCategories && foundMovie == null) callback(null)
                                        }
                                    }
                                })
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
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        val streamUrl = "$baseUrl/movie/$username/$password/$movieId.mkv"

        Log.d("ApiService", "v1.17.0: Megaott stream URL for $movieId: $baseUrl/movie/$username/***/$movieId.mkv")

        // Return the MKV URL immediately
        callback(streamUrl)
    }

    // Check if movie has multiple audio tracks and return optimal stream URL
    fun getMovieStreamUrlWithMultiAudioCheck(movieId: Int, callback: (String?) -> Unit) {
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()

        // Extract host from base URL
        val serverIp = try {
            URI(baseUrl).host
        } catch (e: Exception) {
            "10.9.8.100"
        }

        val checkUrl = "http://$serverIp:18080/check/$movieId"

        android.util.Log.d("ApiService", "v1.18.0: Checking multi-audio for movie $movieId: $checkUrl")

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
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/series/$username/$password/$streamId.$containerExtension"
    }

    fun getLiveStreamUrl(streamId: Int): String {
        val username = getUsername() ?: ""
        val password = getPassword() ?: ""
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/live/$username/$password/$streamId.ts"
    }

    // ===== INTELLIGENT ROUTING =====

    private lateinit var liveRoutingManager: LiveChannelRoutingManager

    suspend fun getWorkingLiveStreamUrl(channelId: Int): String? {
        val username = getUsername() ?: return null
        val password = getPassword() ?: return null

        return try {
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

    fun buildLiveStreamUrl(serverUrl: String, port: Int, channelId: Int): String? {
        val username = getUsername() ?: return null
        val password = getPassword() ?: return null
        return "$serverUrl:$port/live/$username/$password/$channelId.ts"
    }

    // ===== UTILITIES =====

    private fun getDeviceId(): String {
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId
    }

    fun isLoggedIn() = getAccessToken() != null

    fun saveRememberMe(remember: Boolean, username: String) {
        prefs.edit().apply {
            putBoolean("remember_me", remember)
            if (remember) putString("remembered_username", username)
            else remove("remembered_username")
            apply()
        }
    }

    fun getRememberedUsername(): String? {
        return if (prefs.getBoolean("remember_me", false)) {
            prefs.getString("remembered_username", null)
        } else null
    }
}
