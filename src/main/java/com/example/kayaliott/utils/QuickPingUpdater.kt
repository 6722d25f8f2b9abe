package com.example.kayaliott.utils

import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pings one server every few seconds while started; pingFlow holds the latest ping (null when the
 * server did not answer), starting with the latency it was tested with.
 */
class QuickPingUpdater(private val server: TestedServerOption) {
    companion object {
        private const val INTERVAL_MS = 2000L
    }

    private val _pingFlow = MutableStateFlow(server.latencyMs)
    val pingFlow: Flow<Int?> = _pingFlow
    private var job: Job? = null

    fun startUpdating() {
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                _pingFlow.value = measurePingMs("${server.baseUrl}:${server.port}")
                Log.d("QuickPingUpdater", "${server.serverName}:${server.port} ping ${_pingFlow.value}")
                delay(INTERVAL_MS)
            }
        }
    }

    fun stopUpdating() {
        job?.cancel()
        job = null
    }
}
