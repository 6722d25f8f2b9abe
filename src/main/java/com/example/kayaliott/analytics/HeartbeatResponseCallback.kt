package com.example.kayaliott.analytics

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Answer of a heartbeat POST: logged and closed; nothing in it is used.
 */
class HeartbeatResponseCallback : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.use { Log.d("HeartbeatManager", "Heartbeat answered: ${it.code}") }
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.w("HeartbeatManager", "Heartbeat failed: ${e.message}")
    }
}
