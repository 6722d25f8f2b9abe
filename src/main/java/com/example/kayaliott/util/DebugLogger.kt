package com.example.kayaliott.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App log sink: every line goes to logcat and, once initialize() has run, is appended to
 * debug_log.txt in the app's files directory.
 */
object DebugLogger {
    private var logFile: File? = null

    fun initialize(context: Context) {
        logFile = File(context.filesDir, "debug_log.txt")
    }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        try {
            logFile?.appendText("$time [$tag] $message\n")
        } catch (e: Exception) {
            Log.w("DebugLogger", "Could not write log file: ${e.message}")
        }
    }
}
