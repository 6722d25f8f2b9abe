/*
 * Logs demo in, takes the first live channel, and has LiveChannelRoutingManager test every server
 * and port combination. It checks that reachable options come first in priority order and that
 * findWorkingServer picks a top-priority one. It then checks that AppStartupRouteTester replaces
 * an unreachable auto-selected route with a best option. Finally it checks that a manual selection
 * overrides the auto route until it is cleared.
 */
package com.example.kayaliott.network

import android.content.Context
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.api.awaitCallback
import com.example.kayaliott.managers.AppStartupRouteTester
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveServerTestingTest {
    @Test
    fun optionsComeBestFirstAndManualSelectionWinsOverTheStartupRoute() = runBlocking {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.start()
        val context: Context = RuntimeEnvironment.getApplication()
        val api = ApiService(context)
        awaitCallback { cb -> api.login("demo", "demo123", cb) }.getOrThrow()
        val channelId = awaitCallback { cb -> api.getLiveChannels(callback = cb) }.getOrThrow().data.first().stream_id

        val routing = LiveChannelRoutingManager(context)
        val options = routing.testAllServerCombinations("demo", channelId)
        // takeWhile relies on reachable options preceding unreachable ones. A reachable option
        // after an unreachable one would land in the dropped part and fail the check below.
        val reachable = options.takeWhile { it.isReachable }
        val unreachable = options.drop(reachable.size)
        assertTrue(reachable.size >= 2)
        assertTrue(unreachable.isNotEmpty() && unreachable.all { !it.isReachable && it.latencyMs == null })
        assertEquals(reachable.map { it.priority }.sorted(), reachable.map { it.priority })
        val working = routing.findWorkingServer("demo", channelId)!!
        // streamingUrl is matched against the base URL and port joined with a colon.
        assertTrue(reachable.any { "${it.baseUrl}:${it.port}" == working.streamingUrl && it.priority == reachable[0].priority })

        // The startup test makes a best option the auto-selected route
        val servers = GlobalServerManager.getInstance(context)
        // A leftover manual selection would hide the auto route from getCurrentLiveServer.
        servers.clearManualSelection()
        // Seeding an unreachable route lets the loop below notice when the tester has replaced it.
        servers.setAutoSelectedRoute(unreachable[0])
        AppStartupRouteTester(context, routing, servers).startBackgroundTesting()
        val deadline = System.currentTimeMillis() + 15_000
        // Polls every 100 ms and fails after 15 s.
        while (servers.getCurrentLiveServer() == unreachable[0]) {
            check(System.currentTimeMillis() < deadline) { "the startup test selected no server" }
            Thread.sleep(100)
        }
        val auto = servers.getCurrentLiveServer()!!
        assertTrue(auto.isReachable && auto.priority == reachable[0].priority)

        // A reachable option that differs in server or port keeps the manual choice
        // distinguishable from the auto route.
        val manual = reachable.first { it.serverId != auto.serverId || it.port != auto.port }
        servers.setManualSelection(manual)
        assertEquals(manual, servers.getCurrentLiveServer())
        servers.clearManualSelection()
        assertNull(servers.getManualSelection())
        // Clearing the manual selection brings back the auto route found by the startup test.
        assertEquals(auto, servers.getCurrentLiveServer())
    }
}
