/*
 * Exercises ApiService's token handling against BackendStandIn. Login stores the access token in
 * the "iptv_auth" preferences. An expiry only five minutes away makes the next authenticated call
 * refresh the token first. Logout clears the stored session.
 */
package com.example.kayaliott.api

import android.content.Context
import com.example.kayaliott.stubs.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiServiceAuthTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Reading the preferences directly shows what ApiService persisted, independent of its own
     * getters.
     */
    private val prefs get() = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.start()
    }

    @Test
    fun logsInRefreshesAnExpiringTokenBeforeARequestAndLogsOut() {
        val api = ApiService(context)
        val login = awaitCallback { cb -> api.login("demo", "demo123", cb) }.getOrThrow()
        assertTrue(login.success)
        assertEquals("demo", login.user?.username)
        val firstToken = prefs.getString("access_token", null)
        assertEquals(login.access_token, firstToken)

        // Five minutes left: the next authenticated request refreshes the token first
        prefs.edit().putLong("token_expiry", System.currentTimeMillis() + 5 * 60 * 1000).commit()
        val categories = awaitCallback { cb -> api.getLiveCategories(forceRefresh = true, callback = cb) }.getOrThrow()
        assertTrue(categories.categories.isNotEmpty())
        // The stored token has changed, so the refresh ran as part of this request.
        assertNotEquals(firstToken, prefs.getString("access_token", null))
        // The new expiry lies more than 15 minutes ahead, well past the five minutes forced above.
        assertTrue(prefs.getLong("token_expiry", 0) > System.currentTimeMillis() + 15 * 60 * 1000)

        api.logout()
        assertFalse(api.isLoggedIn())
        // Logout removes the refresh token as well, not only the logged-in state.
        assertNull(prefs.getString("refresh_token", null))
        assertNull(api.username)
    }
}
