/*
 * Signs demo in before each test. The first test checks that the first report's fields reach
 * BackendStandIn and that the app allows five reports an hour. With the local count cleared, it
 * checks that the server's refusal still yields RateLimited and sets the remaining count to zero.
 * The second test submits while BackendStandIn is stopped, gets NetworkError, and checks that the
 * queued report is sent after the next successful one.
 */
package com.example.kayaliott.network

import android.content.Context
import com.example.kayaliott.AppHost
import com.example.kayaliott.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelReportManagerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppHost.signIn(context)
    }

    @Test
    fun reportsGoThroughUntilTheHourlyLimitOfTheAppAndOfTheServer() = runBlocking {
        val manager = ChannelReportManager(context)
        val url = "http://127.0.0.1:8080/live/demo/demo123/1001.ts"
        val first = manager.submitReport(ReportType.NO_AUDIO, 1001, "Kayali News", null, notes = "silent", streamUrl = url)
        assertTrue(first is ReportResult.Success)
        val sent = BackendStandIn.reports.single()
        assertEquals("no_audio", sent.get("report_type").asString)
        assertEquals(1001, sent.get("content_id").asInt)
        assertEquals(url, sent.get("stream_url").asString)
        assertEquals("silent", sent.get("notes").asString)

        // Four more reports make five, which uses up the hourly allowance.
        repeat(4) { assertTrue(manager.submitReport(ReportType.NO_AUDIO, 1001, "Kayali News", null) is ReportResult.Success) }
        assertEquals(0, manager.getRemainingReportsThisHour("demo"))
        assertTrue(manager.submitReport(ReportType.NO_AUDIO, 1001, "Kayali News", null) is ReportResult.RateLimited)

        // Without the local count, the server's 429 stops reports for the hour
        context.getSharedPreferences("channel_reports", Context.MODE_PRIVATE).edit().clear().commit()
        // Clearing the "channel_reports" preferences resets the local count to five.
        assertEquals(5, manager.getRemainingReportsThisHour("demo"))
        assertTrue(manager.submitReport(ReportType.NO_AUDIO, 1001, "Kayali News", null) is ReportResult.RateLimited)
        assertEquals(0, manager.getRemainingReportsThisHour("demo"))
        // Only five reports were recorded, so neither refused attempt was stored by the backend.
        assertEquals(5, BackendStandIn.reports.size)
    }

    @Test
    fun reportIsQueuedWhileTheBackendIsDownAndSentAfterTheNextOne() = runBlocking {
        val manager = ChannelReportManager(context)
        BackendStandIn.stop()
        val offline = try {
            manager.submitReport(ReportType.BUFFERING, 1002, "World News 24", null)
        } finally {
            BackendStandIn.start()
        }
        assertTrue(offline is ReportResult.NetworkError)
        assertTrue(BackendStandIn.reports.isEmpty())

        assertTrue(manager.submitReport(ReportType.NO_VIDEO, 1003, "Business Today", null) is ReportResult.Success)
        // The queued buffering report is sent after the new one, which is why it comes second.
        assertEquals(listOf("no_video", "buffering"), BackendStandIn.reports.map { it.get("report_type").asString })
    }
}
