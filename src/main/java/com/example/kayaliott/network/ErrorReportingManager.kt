/*
 * Serialises the report fields into a JSON object and queues one POST whose address comes from the
 * shared RouteConnectionManager at the moment of each call, so a route chosen after this object
 * was built still applies. Nothing is retried.
 */
package com.example.kayaliott.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Sends stream errors to the server (POST /api/v1/errors). Fire-and-forget: the call returns at
 * once and the outcome is only logged.
 */
class ErrorReportingManager(context: Context) {
    /**
     * The process-wide route manager; getApiBaseUrl() is read again on every report, not captured
     * here.
     */
    private val routeManager = RouteConnectionManager.getInstance(context)
    private val gson = Gson()
    /**
     * Connect and read each wait at most 10 s, which bounds how long a queued report stays in
     * flight.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun reportStreamError(
        errorType: String,
        errorCode: Int?,
        errorMessage: String,
        serverInfo: String?,
        channelId: Int,
        username: String?
    ) {
        // Gson's default setup leaves out map entries whose value is null, so a null errorCode,
        // serverInfo or username is absent from the body rather than sent as null.
        val body = gson.toJson(
            mapOf(
                "error_type" to errorType,
                "error_code" to errorCode,
                "error_message" to errorMessage,
                "server_info" to serverInfo,
                "channel_id" to channelId,
                "username" to username
            )
        )
        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/errors")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        Log.d("ErrorReportingManager", "Reporting $errorType for channel $channelId")
        // enqueue hands the call to OkHttp's dispatcher, so both callbacks run on a background
        // thread after this method has returned.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response without reading the body, which releases the connection;
                // only the status code is logged.
                response.use { Log.d("ErrorReportingManager", "Error report answered: ${it.code}") }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Timeouts and unreachable hosts end here; the report is dropped after this log
                // line.
                Log.w("ErrorReportingManager", "Error report not sent: ${e.message}")
            }
        })
    }
}
