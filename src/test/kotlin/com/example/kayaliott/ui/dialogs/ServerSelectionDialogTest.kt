/*
 * Checks that ServerSelectionDialog's automatic choice prefers a server with a measured latency
 * over one that is reachable but has no latency yet. The unmeasured server is listed first. Two
 * loopback ports are arranged so the dialog's pings can reach one server and not the other. The
 * apply callback records which server was chosen.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.models.TestedServerOption
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServerSelectionDialogTest {
    @Test
    fun autoModePicksAMeasuredServerBeforeAReachableOneWithNoLatencyYet() = runComposeUiTest {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { answering ->
            // The pings keep the first server unmeasured (nothing listens on its port) and measure the second
            val silentPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
            val unmeasured = TestedServerOption("fr1", "fr1", "http://127.0.0.1", silentPort, 1, null, true)
            // Its port belongs to the socket held open for the whole block, so pings to this
            // server can succeed.
            val measured = TestedServerOption("us1", "us1", "http://127.0.0.1", answering.localPort, 2, 40, true)
            var applied: TestedServerOption? = null
            setContent {
                ServerSelectionDialog(listOf(unmeasured, measured), { server, _ -> applied = server }, {}, {}, {}, false, {})
            }
            // No server is tapped before Apply, so the choice must come from automatic mode.
            onNodeWithText("Apply").performClick()
            assertEquals("us1", applied?.serverId)
        }
    }
}
