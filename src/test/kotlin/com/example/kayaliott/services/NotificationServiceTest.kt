package com.example.kayaliott.services

import android.content.Context
import com.example.kayaliott.models.NotificationData
import com.example.kayaliott.AppHost
import com.example.kayaliott.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun forceLogoutNoticeGoesToOnForceLogoutWithItsReasonAndEndsPolling() = runBlocking {
        AppHost.signIn(context)

        // Robolectric gives each test a new Application: drop a service kept from an earlier test,
        // which would read that Application's preferences (no token)
        val updates = mutableListOf<NotificationData>()
        var reason: String? = null
        // withTimeout makes the test fail rather than hang if polling never ends after the forced
        // logout.
        withTimeout(15_000) {
            // A 50 ms interval keeps the gap between the first and second poll short.
            NotificationService.getInstance(context).startPolling(
                onUpdate = { data ->
                    updates += data
                    BackendStandIn.forceLogoutUsers.add("demo")
                },
                onForceLogout = { reason = it },
                intervalMs = 50
            )
        }
        // single() also checks that exactly one update arrived before the logout ended polling,
        // carrying ids 1 and 2 in that order.
        assertEquals(listOf(1, 2), updates.single().notifications.map { it.id })
        assertEquals("Your session was ended by the administrator. Please login again.", reason)
    }
}
