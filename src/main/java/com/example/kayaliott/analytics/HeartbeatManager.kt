package com.example.kayaliott.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.network.RouteConnectionManager
import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Sends a playback session's heartbeats (HeartbeatSender): a "start" beat when the player starts,
 * a "periodic" beat every [intervalMs] from then on, and a "stop" beat when the player goes.
 * Beats run on the main thread, where the player lives.
 */
class HeartbeatManager(
    context: Context,
    private val intervalMs: Long = 30_000L
) {
    internal val context: Context = context.applicationContext
    internal val globalServerManager = GlobalServerManager.getInstance(context)
    internal val routeManager = RouteConnectionManager.getInstance(context)
    internal val gson = Gson()
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val handler = Handler(Looper.getMainLooper())
    private val periodicBeats = mutableMapOf<UnifiedAnalyticsTracker, Runnable>()

    fun startHeartbeat(tracker: UnifiedAnalyticsTracker) {
        stopPeriodic(tracker)
        HeartbeatSender(tracker, this, "start").send()
        val beat = object : Runnable {
            override fun run() {
                HeartbeatSender(tracker, this@HeartbeatManager, "periodic").send()
                handler.postDelayed(this, intervalMs)
            }
        }
        periodicBeats[tracker] = beat
        handler.postDelayed(beat, intervalMs)
        Log.d("HeartbeatManager", "Heartbeat started for session ${tracker.sessionId}")
    }

    /** Cancels the periodic beats and sends the final one. */
    fun stopHeartbeat(tracker: UnifiedAnalyticsTracker) {
        stopPeriodic(tracker)
        HeartbeatSender(tracker, this, "stop").send()
        Log.d("HeartbeatManager", "Heartbeat stopped for session ${tracker.sessionId}")
    }

    private fun stopPeriodic(tracker: UnifiedAnalyticsTracker) {
        periodicBeats.remove(tracker)?.let { handler.removeCallbacks(it) }
    }

    /** "wifi", "ethernet", "cellular", "other", or "none" without an active network. */
    fun getNetworkType(): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return "none"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }
}
