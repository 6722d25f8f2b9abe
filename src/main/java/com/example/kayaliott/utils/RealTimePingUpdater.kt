package com.example.kayaliott.utils

import com.example.kayaliott.models.TestedServerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Re-pings every server of the list every few seconds while started and emits copies with the new
 * latency (null when a server did not answer); serversFlow starts with the list as given.
 */
class RealTimePingUpdater(private val servers: List<TestedServerOption>) {
    companion object {
        private const val INTERVAL_MS = 3000L
    }

    private val _serversFlow = MutableStateFlow(servers)
    val serversFlow: StateFlow<List<TestedServerOption>> = _serversFlow
    private var job: Job? = null

    fun startUpdating() {
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                _serversFlow.value = servers.map { server ->
                    async { server.copy(latencyMs = measurePingMs("${server.baseUrl}:${server.port}")) }
                }.awaitAll()
                delay(INTERVAL_MS)
            }
        }
    }

    fun stopUpdating() {
        job?.cancel()
        job = null
    }
}
