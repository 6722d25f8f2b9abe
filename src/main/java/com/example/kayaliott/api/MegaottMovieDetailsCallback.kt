/*
 * Handles one category's movie-list reply, one of several requests fired together to find a movie
 * by stream id. All instances share the foundInfo and categoriesChecked holders and lock on
 * foundInfo. The first reply whose list contains the id builds an ExternalMovieInfo and passes it
 * to the callback. Every reply or failure increments the shared counter. Once totalCategories
 * replies have arrived with nothing found, the callback receives null.
 */
package com.example.kayaliott.api

import android.util.Log
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MegaottMovieDetailsCallback(
    private val foundInfo: Ref.ObjectRef<ApiService.ExternalMovieInfo?>,
    private val service: ApiService,
    private val movieId: Int,
    private val callback: (ApiService.ExternalMovieInfo?) -> Unit,
    private val categoriesChecked: Ref.IntRef,
    private val totalCategories: Int
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            if (resp.isSuccessful && foundInfo.element == null) {
                try {
                    val body = resp.body?.string()
                    val json = service.gson.fromJson(body, JsonObject::class.java)
                    // A missing body or data key ends in no match or an exception, and the
                    // exception is caught below.
                    val dataArray = json.getAsJsonArray("data")

                    val movieInCategory = dataArray?.find {
                        // Entries without a stream_id give null, which never equals movieId, so
                        // they are skipped.
                        it.asJsonObject.get("stream_id")?.asInt == movieId
                    }

                    // The categories' replies run on separate OkHttp threads: one at a time checks and sets the result.
                    if (movieInCategory != null) synchronized(foundInfo) {
                        // Checked again under the lock because another thread may have stored a
                        // result since the unlocked check.
                        if (foundInfo.element != null) return@synchronized
                        val movieJson = movieInCategory.asJsonObject

                        var title = movieJson.get("name")?.asString ?: "Unknown"
                        // Removes "EN| " and then "MULTI| " from the front, so "EN| Heat" becomes
                        // "Heat".
                        title = title.removePrefix("EN| ").removePrefix("MULTI| ")

                        // "120" becomes "120 min"; "0", negative or non-numeric values give null.
                        val duration = movieJson.get("duration")?.asString?.toIntOrNull()?.let {
                            if (it > 0) "${it} min" else null
                        }

                        foundInfo.element = ApiService.ExternalMovieInfo(
                            id = movieJson.get("stream_id")?.asInt ?: movieId,
                            title = title,
                            posterUrl = movieJson.get("stream_icon")?.asString,
                            streamUrl = movieJson.get("stream_url")?.asString ?: movieJson.get("direct_source")?.asString,
                            rating = movieJson.get("rating")?.asString,
                            year = movieJson.get("year")?.asString,
                            description = movieJson.get("description")?.asString,
                            duration = duration,
                            genre = movieJson.get("genre")?.asString
                        )

                        Log.d("ApiService", "v1.17.0: Megaott movie found: ${foundInfo.element?.title}, year=${foundInfo.element?.year}, rating=${foundInfo.element?.rating}")
                        callback(foundInfo.element)
                    }
                } catch (e: Exception) {
                    Log.e("ApiService", "v1.17.0: Error parsing Megaott movies: ${e.message}")
                }
            }

            // Runs for every reply, matched or not, and after any match is stored. If the last
            // reply is the match, this branch sees the result and does not report null.
            synchronized(foundInfo) {
                categoriesChecked.element++
                if (categoriesChecked.element >= totalCategories && foundInfo.element == null) {
                    Log.w("ApiService", "v1.17.0: Megaott movie ID $movieId not found")
                    callback(null)
                }
            }
        }
    }

    /**
     * Network failures count as checked categories, so one failing request cannot keep the final
     * null from being reported.
     */
    override fun onFailure(call: Call, e: IOException) {
        synchronized(foundInfo) {
            categoriesChecked.element++
            if (categoriesChecked.element >= totalCategories && foundInfo.element == null) {
                callback(null)
            }
        }
    }
}
