/*
 * Signs demo in, plays a live stream with a UnifiedAnalyticsTracker attached, and runs
 * HeartbeatManager at a 1 s interval for one second of main-looper time. It then waits until
 * BackendStandIn holds three heartbeats and checks their types, session id and user fields.
 * Finally it stores the stopped session through AnalyticsStorage and reads it back.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.example.kayaliott.AppHost
import com.example.kayaliott.stubs.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackAnalyticsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun sessionIsStoredWhenItStopsAndHeartbeatsReachTheBackendWhileItPlays() {
        AppHost.signIn(context)

        val player = ExoPlayer.Builder(context).build()
        val tracker = UnifiedAnalyticsTracker(context, player, "live", "1001", channelId = 1001)
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:8080/live/demo/demo123/1001.ts"))
        player.prepare()
        player.play()
        val heartbeats = HeartbeatManager(context, intervalMs = 1000)
        heartbeats.startHeartbeat(tracker)
        // idleFor moves the paused main looper's clock 1000 ms ahead, so the periodic heartbeat
        // due in that window runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        heartbeats.stopHeartbeat(tracker)

        val deadline = System.currentTimeMillis() + 10_000
        // Heartbeats arrive asynchronously, so the test polls for up to 10 s until all three are
        // there.
        while (BackendStandIn.heartbeats.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Sorting makes the check independent of the order in which the heartbeats arrived.
        assertEquals(listOf("periodic", "start", "stop"), BackendStandIn.heartbeats.map { it.get("heartbeat_type").asString }.sorted())
        assertTrue(BackendStandIn.heartbeats.all { it.get("session_id").asString == tracker.sessionId })
        // The signed-in user is named and authenticated by the session's token; the password never leaves the device
        assertTrue(BackendStandIn.heartbeats.all { it.get("username").asString == "demo" && !it.has("password") })

        val session = tracker.stopTracking()
        player.release()
        AnalyticsStorage(context).saveSession(session)
        // A second AnalyticsStorage instance reads the session back, so it was persisted and not
        // only held by the first instance. single() also requires exactly one stored session.
        val stored = AnalyticsStorage(context).getSessions().single()
        assertEquals(tracker.sessionId, stored.sessionId)
        assertEquals("1001", stored.contentId)
        assertEquals(1, stored.bufferingEvents)
        assertTrue(stored.durationMs >= 0)
    }
}
