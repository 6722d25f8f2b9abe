/*
 * Builds a GET to the API base URL from RouteConnectionManager, carrying the URL-encoded username
 * and this build's version, then parses the JSON answer with Gson into an UpdateInfo for the
 * caller's callback. A network error, an HTTP error, a success flag that is not true, or a parse
 * error each reach the callback as null. Versions are compared numerically, one dotted part at a
 * time. A separate SharedPreferences file holds at most one dismissed version string, which
 * dismissVersion overwrites and isVersionDismissed compares exactly.
 */
package com.example.kayaliott.utils

import android.content.Context
import android.util.Log
import com.example.kayaliott.network.RouteConnectionManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

/**
 * Asks the backend whether a newer APK exists for the user, and remembers a minor version the
 * user dismissed.
 */
class VersionCheckManager(context: Context) {
    companion object {
        private const val TAG = "VersionCheckManager"
        /**
         * CURRENT_VERSION is sent as the version query parameter and is the left side of both
         * comparisons, so it has to stay in dotted-number form.
         */
        const val CURRENT_VERSION = "1.19.3"
        private const val KEY_DISMISSED_VERSION = "dismissed_version"

        /** Compares dotted versions number by number ("1.20.0" > "1.19.3"); missing parts count as 0. */
        private fun compareVersions(a: String, b: String): Int {
            // A part that is not a number counts as 0, so "1.x.3" compares like "1.0.3". A shorter
            // version is padded with zeros, so "1.19" equals "1.19.0".
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val diff = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            return 0
        }
    }

    data class UpdateInfo(
        val updateAvailable: Boolean,
        val isMandatory: Boolean,
        val latestVersion: String,
        val downloadUrl: String
    )

    private val prefs = context.getSharedPreferences("version_check", Context.MODE_PRIVATE)
    private val routeManager = RouteConnectionManager.getInstance(context)
    private val client = OkHttpClient()
    private val gson = Gson()

    /**
     * Calls back on an OkHttp thread with the answer, or with null when the check failed. An update
     * is mandatory when this version is below the backend's min_version.
     */
    fun checkForUpdates(username: String?, callback: (UpdateInfo?) -> Unit) {
        /**
         * A null username is sent as an empty parameter. Encoding keeps spaces or "&" in a name
         * from splitting the query.
         */
        val user = URLEncoder.encode(username ?: "", "UTF-8")
        val url = "${routeManager.getApiBaseUrl()}/api/v1/app/version?username=$user&version=$CURRENT_VERSION"
        client.newCall(Request.Builder().url(url).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Version check failed: ${e.message}")
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including when parsing throws inside it.
                response.use {
                    val info = try {
                        // With a null or non-JSON body, json may be null or fromJson may throw;
                        // either way the catch below turns it into a null result.
                        val json = gson.fromJson(it.body?.string(), JsonObject::class.java)
                        if (!it.isSuccessful || json.get("success")?.asBoolean != true) null else {
                            // latest_version is required: if it is missing, asString on null
                            // throws, and the catch yields null.
                            val latest = json.get("latest_version").asString
                            // Without min_version, "0" is used, which "1.19.3" compares above, so
                            // the update is not mandatory.
                            val minVersion = json.get("min_version")?.asString ?: "0"
                            // Example: latest "1.20.0" and min "1.19.3" give updateAvailable true
                            // (20 > 19 at the second part) and isMandatory false, because a
                            // version equal to the minimum is not below it.
                            UpdateInfo(
                                updateAvailable = compareVersions(latest, CURRENT_VERSION) > 0,
                                isMandatory = compareVersions(CURRENT_VERSION, minVersion) < 0,
                                latestVersion = latest,
                                downloadUrl = json.get("download_url")?.asString ?: ""
                            )
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Version check parse error: ${e.message}")
                        null
                    }
                    callback(info)
                }
            }
        })
    }

    /**
     * Only the last dismissed version is kept, so dismissing a newer one makes an older one count
     * as not dismissed again.
     */
    fun isVersionDismissed(version: String): Boolean = prefs.getString(KEY_DISMISSED_VERSION, null) == version

    fun dismissVersion(version: String) {
        prefs.edit().putString(KEY_DISMISSED_VERSION, version).apply()
    }

    fun clearDismissed() {
        prefs.edit().remove(KEY_DISMISSED_VERSION).apply()
    }
}
