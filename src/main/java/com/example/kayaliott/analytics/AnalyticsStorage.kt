/*
 * Keeps finished sessions as one JSON list under a single key: saveSession reads the whole list
 * through getSessions, appends the new session and rewrites it, so the list stays oldest first.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Keeps finished playback sessions as a JSON list in preferences; the data-usage screen reads
 * them back with getSessions().
 */
class AnalyticsStorage(context: Context) {
    private val prefs = context.getSharedPreferences("kayali_analytics", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveSession(session: AnalyticsSession) {
        // If the stored JSON cannot be parsed, getSessions returns an empty list, and this save
        // then overwrites the unreadable sessions.
        val sessions = getSessions() + session
        prefs.edit().putString(KEY_SESSIONS, gson.toJson(sessions)).apply()
        Log.d("AnalyticsStorage", "Saved session ${session.sessionId} (${session.bytesDownloaded} bytes)")
    }

    /** Saved sessions, oldest first. */
    fun getSessions(): List<AnalyticsSession> {
        val json = prefs.getString(KEY_SESSIONS, null) ?: return emptyList()
        return try {
            // Gson returns null for empty JSON text, which also gives an empty list.
            gson.fromJson<List<AnalyticsSession>>(json, object : TypeToken<List<AnalyticsSession>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            Log.e("AnalyticsStorage", "Failed to parse sessions: ${e.message}")
            emptyList()
        }
    }

    private companion object {
        const val KEY_SESSIONS = "sessions"
    }
}
