package com.example.kayaliott.utils

import com.example.kayaliott.config.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/**
 * Time in ms to open a TCP connection to the host and port of [url] (port 80 when it has none),
 * or null when no connection is made within ServerConfig.PING_TEST_TIMEOUT.
 */
internal suspend fun measurePingMs(url: String): Int? = withContext(Dispatchers.IO) {
    try {
        val uri = URI(url)
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 80), ServerConfig.PING_TEST_TIMEOUT.toInt()) }
        ((System.nanoTime() - start) / 1_000_000).toInt()
    } catch (e: Exception) {
        null
    }
}
