package com.example.kayaliott.managers

import android.content.Context
import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.utils.measurePingMs
import com.google.gson.Gson

/**
 * App-wide choice of the live-TV server: the user's manual selection when there is one, else the
 * route the startup test selected. Both are kept in preferences.
 */
class GlobalServerManager private constructor(context: Context) {
    companion object {
        private const val KEY_MANUAL = "manual_selection"
        private const val KEY_AUTO = "auto_selected_route"

        @Volatile
        private var instance: GlobalServerManager? = null

        fun getInstance(context: Context): GlobalServerManager =
            instance ?: synchronized(this) {
                instance ?: GlobalServerManager(context.applicationContext).also { instance = it }
            }
    }

    private val prefs = context.getSharedPreferences("global_server", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun read(key: String): TestedServerOption? =
        prefs.getString(key, null)?.let { gson.fromJson(it, TestedServerOption::class.java) }

    private fun write(key: String, server: TestedServerOption) {
        prefs.edit().putString(key, gson.toJson(server)).apply()
    }

    fun getCurrentLiveServer(): TestedServerOption? = getManualSelection() ?: read(KEY_AUTO)

    fun getManualSelection(): TestedServerOption? = read(KEY_MANUAL)

    fun setManualSelection(server: TestedServerOption) {
        Log.d("GlobalServerManager", "Manual selection: ${server.serverName} port ${server.port}")
        write(KEY_MANUAL, server)
    }

    fun clearManualSelection() {
        prefs.edit().remove(KEY_MANUAL).apply()
    }

    fun setAutoSelectedRoute(server: TestedServerOption) {
        Log.d("GlobalServerManager", "Auto-selected: ${server.serverName} port ${server.port}")
        write(KEY_AUTO, server)
    }

    /** Time in ms to connect to the host and port of [url], or null when it does not answer. */
    suspend fun measurePing(url: String): Int? = measurePingMs(url)
}
