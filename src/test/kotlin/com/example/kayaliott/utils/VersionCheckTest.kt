/*
 * Checks VersionCheckManager against the latest and minimum versions BackendStandIn reports, and
 * that a dismissed version persists across manager instances. askBackend sets both versions and
 * blocks on the checkForUpdates callback through awaitCallback. The @After method puts the
 * versions back for other tests.
 */
package com.example.kayaliott.utils

import com.example.kayaliott.api.awaitCallback
import com.example.kayaliott.stubs.server.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun backendVersionsAsInItsData() {
        BackendStandIn.latestVersion = "1.20.0"
        BackendStandIn.minVersion = "1.19.0"
    }

    private fun askBackend(latest: String, min: String): VersionCheckManager.UpdateInfo {
        BackendStandIn.latestVersion = latest
        BackendStandIn.minVersion = min
        return awaitCallback<VersionCheckManager.UpdateInfo?> { cb -> VersionCheckManager(context).checkForUpdates("demo", cb) }!!
    }

    @Test
    fun reportsMandatoryMinorAndNoUpdateAgainstVersion1193() {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.start()

        // Against 1.19.3, a newer latest with the minimum already met is an optional update.
        val minor = askBackend("1.20.0", "1.19.0")
        assertTrue(minor.updateAvailable && !minor.isMandatory)
        assertEquals("1.20.0", minor.latestVersion)
        assertTrue(minor.downloadUrl.endsWith("/downloads/KayaliOTT-v1.20.0.apk"))

        // A minimum of 1.20.0 is above 1.19.3, so the update is mandatory.
        val mandatory = askBackend("1.20.0", "1.20.0")
        assertTrue(mandatory.updateAvailable && mandatory.isMandatory)

        // A latest equal to 1.19.3 means no update.
        val none = askBackend("1.19.3", "1.19.0")
        assertFalse(none.updateAvailable || none.isMandatory)
    }

    @Test
    fun aDismissedMinorVersionStaysDismissedUntilCleared() {
        VersionCheckManager(context).dismissVersion("1.20.0")
        // A fresh manager still sees the dismissal, so it is stored beyond one instance.
        val later = VersionCheckManager(context)
        assertTrue(later.isVersionDismissed("1.20.0"))
        assertFalse(later.isVersionDismissed("1.21.0"))
        later.clearDismissed()
        assertFalse(VersionCheckManager(context).isVersionDismissed("1.20.0"))
    }
}
