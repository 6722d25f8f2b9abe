package com.example.kayaliott.services

import android.content.Context
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.NotificationData
import com.example.kayaliott.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun forceLogoutNoticeGoesToOnForceLogoutWithItsReasonAndEndsPolling() = runBlocking {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.reset()
        BackendStandIn.start()
        val done = CountDownLatch(1)
        ApiService(context).login("demo", "demo123") { done.countDown() }
        assertTrue(done.await(15, TimeUnit.SECONDS))

        val updates = mutableListOf<NotificationData>()
        var reason: String? = null
        withTimeout(15_000) {
            NotificationService.getInstance(context).startPolling(
                onUpdate = { data ->
                    updates += data
                    BackendStandIn.forceLogoutUsers.add("demo")
                },
                onForceLogout = { reason = it },
                intervalMs = 50
            )
        }
        assertEquals(listOf(1, 2), updates.single().notifications.map { it.id })
        assertEquals("Your session was ended by the administrator. Please login again.", reason)
    }
}
