/*
 * Shows network diagnostics on a home tab: a one-time effect pings each configured route and then
 * the live server, and writes each result into Compose state that the page reads on every
 * recomposition. Route pings sit in a state map where a missing key means the measurement has not
 * finished, so each row changes from measuring to a value as its ping completes. The speed-test
 * button launches a coroutine in the composition's scope. That coroutine builds a URL from the
 * route current at click time, runs measureDownloadMbps on the IO dispatcher and formats the
 * result. The busy flag disables the button until the coroutine resets it.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.theme.HomeDimensions
import com.example.kayaliott.ui.theme.LocalViewMode
import com.example.kayaliott.utils.ServerNameMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Home tab 5: the route the app uses, the ping of every route and of the live server, and a
 * download speed test against the speed-test server of the current route.
 */
@Composable
fun NetworkStatsScreen(
    onBackClick: () -> Unit,
    onAnalyticsClick: () -> Unit
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    val scope = rememberCoroutineScope()
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    val globalServerManager = remember { GlobalServerManager.getInstance(context) }
    // Not remembered, so this is read again on every recomposition of this function and the label
    // can follow a route change.
    val currentRoute = routeManager.getCurrentRoute()
    // Remembered once, so the server, its mode and the ping effect all use the server known at
    // first composition.
    val liveServer = remember { globalServerManager.getCurrentLiveServer() }
    val isManualSelection = remember { globalServerManager.getManualSelection() != null }

    // Ping in ms by route id (null = no answer); a missing key is still being measured
    val routePings = remember { mutableStateMapOf<String, Int?>() }
    var livePing by remember { mutableStateOf<Int?>(null) }
    var isSpeedTesting by remember { mutableStateOf(false) }
    var speedResult by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the pings run once per entry into composition, one after another in the
    // order of ServerConfig.routes, with the live server last. The effect's coroutine is cancelled
    // when the screen leaves composition.
    LaunchedEffect(Unit) {
        ServerConfig.routes.forEach { route ->
            routePings[route.id] = globalServerManager.measurePing("http://${route.ip}:${ServerConfig.API_PORT}")
        }
        // With no live server, livePing stays null and the fallback text below decides the
        // display.
        liveServer?.let { livePing = globalServerManager.measurePing("${it.baseUrl}:${it.port}") }
    }

    HomeTabPage(title = "Network") {

        StatsHeader("Connection")
        StatsLine("Current route", currentRoute.description)
        // Rows are sorted by priority only for display. Pings are stored by route id, so the order
        // they were measured in does not matter here.
        ServerConfig.routes.sortedBy { it.priority }.forEach { route ->
            val ping = when {
                // The key is checked before the value so a pending ping is told apart from a
                // finished one that returned null. For example, an id not yet in the map shows
                // measuring…, and an id mapped to null shows no answer.
                !routePings.containsKey(route.id) -> "measuring…"
                routePings[route.id] == null -> "no answer"
                else -> "${routePings[route.id]} ms"
            }
            StatsLine("Route ${route.priority}", "${route.description}: $ping")
        }

        StatsHeader("Live TV server")
        if (liveServer == null) {
            StatsLine("Server", "Not selected yet")
        } else {
            StatsLine("Server", ServerNameMapper.getMaskedName(liveServer.serverName, liveServer.port, liveServer.priority))
            StatsLine("Mode", if (isManualSelection) "Manual" else "Auto")
            // Prefers the fresh ping, then the latency recorded at selection, then no answer. For
            // example, livePing 42 shows 42 ms, and livePing null with latencyMs 80 shows 80 ms
            // (at selection).
            StatsLine("Ping", livePing?.let { "$it ms" } ?: liveServer.latencyMs?.let { "$it ms (at selection)" } ?: "no answer")
        }

        StatsHeader("Speed test")
        speedResult?.let { StatsLine("Download speed", it) }
        Row(horizontalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode))) {
            Button(
                enabled = !isSpeedTesting,
                onClick = {
                    isSpeedTesting = true
                    scope.launch {
                        // The route is read again here rather than taken from currentRoute, so the
                        // test targets whichever route is current when the button is pressed.
                        val url = "http://${routeManager.getCurrentRoute().ip}:${ServerConfig.SPEEDTEST_PORT}${ServerConfig.SPEED_TEST_FILE_PATH}"
                        val mbps = measureDownloadMbps(url)
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is. For example, 12.36 becomes 12.4 Mbps, and a null result
                        // becomes the failure text.
                        speedResult = mbps?.let { String.format(Locale.US, "%.1f Mbps", it) } ?: "Speed test failed"
                        // measureDownloadMbps catches exceptions and returns null, so a failed
                        // test still reaches this line and re-enables the button.
                        isSpeedTesting = false
                    }
                }
            ) {
                Text(if (isSpeedTesting) "Testing…" else "Run Speed Test")
            }
            OutlinedButton(onClick = onAnalyticsClick) {
                Text("Data Usage")
            }
            OutlinedButton(onClick = onBackClick) {
                Text("Back")
            }
        }
    }
}

/**
 * Downloads the speed-test file within ServerConfig.SPEED_TEST_TIMEOUT and returns the rate in
 * megabits per second, or null when the download fails or returns nothing.
 */
private suspend fun measureDownloadMbps(url: String): Double? = withContext(Dispatchers.IO) {
    // Any exception from building the client, connecting or reading the body is logged and turned
    // into null.
    try {
        // A fresh client is built for each test with only a call timeout, which limits the whole
        // call including reading the body. A download that runs past the limit throws and reports
        // failure instead of a partial rate.
        val client = OkHttpClient.Builder()
            .callTimeout(ServerConfig.SPEED_TEST_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
        // Timing starts before the request is sent, so connection setup and server latency count
        // against the measured rate.
        val start = System.nanoTime()
        var bytes = 0L
        // use closes the response on every exit, including the early null returns inside the
        // block.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            // Bytes are read into a 64 KiB buffer and only counted, so the file is never held in
            // memory.
            val buffer = ByteArray(64 * 1024)
            val stream = response.body?.byteStream() ?: return@withContext null
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                bytes += read
            }
        }
        // Worked example: 25,000,000 bytes in 4 s gives 25,000,000 × 8 / 4 / 1,000,000 = 50.0
        // Mbps.
        val seconds = (System.nanoTime() - start) / 1e9
        Log.d("NetworkStatsScreen", "Speed test: $bytes of ${ServerConfig.SPEED_TEST_FILE_SIZE} bytes in $seconds s")
        // An empty body yields null, which is shown as a failure rather than 0 Mbps.
        if (bytes == 0L) null else bytes * 8 / seconds / 1_000_000
    } catch (e: Exception) {
        Log.e("NetworkStatsScreen", "Speed test failed: ${e.message}")
        null
    }
}
