/*
 * Each test first signs demo in and starts a shorts session. One test checks that a feed answered
 * with success false is not cached: once the backend recovers, the next call returns a fresh
 * ten-item feed. The other holds back the answer to a session end until a new session has started,
 * and checks that this late answer does not end the new session.
 */
package com.example.kayaliott.api

import android.content.Context
import com.example.kayaliott.AppHost
import com.example.kayaliott.stubs.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The shorts service's session and feed cache, as the shorts feed on home uses them. */
@RunWith(RobolectricTestRunner::class)
class ShortsApiServiceTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var shorts: ShortsApiService

    @Before
    fun startSession() {
        AppHost.signIn(context)
        shorts = ShortsApiService(context)
        assertTrue(awaitCallback { cb -> shorts.startSession("demo", cb) }.getOrThrow().success)
    }

    @Test
    fun aFeedTheServiceReportsAsFailedIsNotServedFromTheCacheAfterwards() {
        // This flag makes BackendStandIn answer the feed with a failure.
        BackendStandIn.shortsFeedFailing = true
        assertFalse(awaitCallback { cb -> shorts.getShortsFeed(1, 10, callback = cb) }.getOrThrow().success)
        BackendStandIn.shortsFeedFailing = false
        val feed = awaitCallback { cb -> shorts.getShortsFeed(1, 10, callback = cb) }.getOrThrow()
        assertTrue(feed.success)
        assertEquals(10, feed.feed!!.size)
    }

    @Test
    fun anEndThatAnswersAfterTheNextSessionStartedLeavesThatSessionActive() {
        val endAnswer = CountDownLatch(1)
        // While the latch sits in held under this path, BackendStandIn does not answer the
        // session-end call.
        BackendStandIn.held["/session/end"] = endAnswer
        val ended = CountDownLatch(1)
        shorts.endSession { ended.countDown() }
        // The new session starts while the end call is still waiting for its answer.
        assertTrue(awaitCallback { cb -> shorts.startSession("demo", cb) }.getOrThrow().success)
        endAnswer.countDown()
        // Waiting for the end callback makes sure its effects have landed before the checks below.
        assertTrue(ended.await(15, TimeUnit.SECONDS))

        assertTrue(shorts.hasActiveSession())
        assertTrue(awaitCallback { cb -> shorts.getShortsFeed(1, 10, forceRefresh = true, callback = cb) }.getOrThrow().success)
    }
}
