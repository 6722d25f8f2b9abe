package com.example.kayaliott.network

import android.content.Context
import android.util.Log
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.config.ServerRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Chooses the route (ServerConfig.routes) the app reaches its servers by, and builds every base
 * URL from that route's address and the ServerConfig port. Until initialize() has run, the route
 * of priority 1 is used.
 */
class RouteConnectionManager private constructor() {
    companion object {
        private const val TAG = "RouteConnectionManager"
        private val instance = RouteConnectionManager()

        /** One manager per process; choosing a route needs no context. */
        fun getInstance(context: Context): RouteConnectionManager = instance
    }

    private val healthClient = OkHttpClient.Builder()
        .connectTimeout(ServerConfig.PING_TEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(ServerConfig.PING_TEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    // The id is kept, not the route, so the address always comes from the current setting.
    @Volatile
    private var currentRouteId = ServerConfig.routes.minBy { it.priority }.id

    /**
     * Checks the routes in priority order and keeps the first whose health check answers within
     * PING_TEST_ATTEMPTS tries; when none answers, the current route stays.
     */
    suspend fun initialize() {
        val route = withContext(Dispatchers.IO) {
            ServerConfig.routes.sortedBy { it.priority }
                .firstOrNull { route -> (1..ServerConfig.PING_TEST_ATTEMPTS).any { isHealthy(route) } }
        }
        if (route != null) currentRouteId = route.id
        Log.d(TAG, "Route: ${getCurrentRoute().id} (${if (route != null) "reachable" else "none reachable, kept"})")
    }

    private fun isHealthy(route: ServerRoute): Boolean = try {
        val request = Request.Builder().url("http://${route.ip}:${ServerConfig.API_PORT}${ServerConfig.HEALTH_CHECK_PATH}").build()
        healthClient.newCall(request).execute().use { it.code == 200 }
    } catch (e: Exception) {
        false
    }

    fun getCurrentRoute(): ServerRoute = ServerConfig.routes.first { it.id == currentRouteId }

    private fun baseUrl(port: Int) = "http://${getCurrentRoute().ip}:$port"

    fun getApiBaseUrl(): String = baseUrl(ServerConfig.API_PORT)
    fun getStreamingBaseUrl(): String = baseUrl(ServerConfig.STREAMING_PORT)
    fun getFreshMoviesBaseUrl(): String = baseUrl(ServerConfig.FRESH_MOVIES_PORT)
    fun getMegaottBaseUrl(): String = baseUrl(ServerConfig.MEGAOTT_PORT)
    fun getMultiLangMoviesBaseUrl(): String = baseUrl(ServerConfig.MULTILANG_MOVIES_PORT)
    fun getGeoSeriesBaseUrl(): String = baseUrl(ServerConfig.GEO_SERIES_PORT)
    fun getSeriesRegistryUrl(): String = baseUrl(ServerConfig.SERIES_REGISTRY_PORT)

    /** The Shorts API is reached directly on its public address, whatever the route. */
    fun getShortsApiBaseUrl(): String =
        "http://${ServerConfig.hostFor(ServerConfig.SHORTS_API_PUBLIC_IP)}:${ServerConfig.SHORTS_API_PORT}"

    /** A poster path on the poster proxy; a full http(s) URL is returned unchanged. */
    fun getFullImageUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else "${baseUrl(ServerConfig.POSTER_PORT)}/${path.removePrefix("/")}"
}
