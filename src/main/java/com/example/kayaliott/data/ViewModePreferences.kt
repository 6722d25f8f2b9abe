package com.example.kayaliott.data

import android.content.Context
import android.content.SharedPreferences
import com.example.kayaliott.ui.theme.ViewMode
import com.example.kayaliott.ui.theme.getDefaultViewMode

/**
 * Persists user's view mode preference (Auto/Compact/TV)
 * Auto mode: no saved choice, the default for the screen is used
 * Compact/TV: user sticks with their choice
 */
class ViewModePreferences(context: Context) {

    companion object {
        private const val PREFS_NAME = "kayali_ott_view_mode"
        private const val KEY_VIEW_MODE = "view_mode"

        @Volatile
        private var instance: ViewModePreferences? = null

        /**
         * Double-checked locking; the application context is kept so no Activity is held by the
         * singleton.
         */
        fun getInstance(context: Context): ViewModePreferences {
            return instance ?: synchronized(this) {
                instance ?: ViewModePreferences(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val appContext = context.applicationContext

    /**
     * Get saved view mode.
     * Falls back to the default mode for the screen when none is saved.
     */
    fun getViewMode(): ViewMode {
        // Values are stored as enum names; a missing or unrecognised string falls back to the
        // screen default.
        val saved = prefs.getString(KEY_VIEW_MODE, null)
        return when (saved) {
            "COMPACT" -> ViewMode.COMPACT
            "TV" -> ViewMode.TV
            else -> getDefaultViewMode(appContext) // AUTO - based on screen
        }
    }

    /**
     * Save view mode preference (null clears it)
     */
    fun setViewMode(mode: ViewMode?) {
        val editor = prefs.edit()
        if (mode != null) {
            // Stores mode.name, so renaming a ViewMode constant makes saved choices fall back to
            // the default.
            editor.putString(KEY_VIEW_MODE, mode.name)
        } else {
            editor.remove(KEY_VIEW_MODE)
        }
        // apply writes asynchronously, but later reads in this process see the new value at once.
        editor.apply()
    }

    /**
     * Check if user has explicitly set a mode (not AUTO)
     */
    fun isManuallySet(): Boolean {
        // True for any stored string, even one getViewMode does not recognise.
        return prefs.contains(KEY_VIEW_MODE)
    }

    /**
     * Reset to AUTO mode
     */
    fun resetToAuto() {
        // Same effect as setViewMode(null).
        prefs.edit().remove(KEY_VIEW_MODE).apply()
    }

    /**
     * Toggle between TV and Compact
     */
    fun toggle(): ViewMode {
        // From AUTO this starts at the screen default and then saves a choice, so isManuallySet
        // becomes true.
        val current = getViewMode()
        // No else branch, so this must cover every ViewMode; a new constant needs a branch here.
        val next = when (current) {
            ViewMode.COMPACT -> ViewMode.TV
            ViewMode.TV -> ViewMode.COMPACT
        }
        setViewMode(next)
        return next
    }
}
