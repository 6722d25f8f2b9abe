/*
 * Shows a full-screen dialog for choosing one server port from tested options and reports the
 * choice, plus whether auto mode was on, through onServerSelected. The incoming list is wrapped in
 * a RealTimePingUpdater whose flow supplies refreshed entries; those entries are grouped by server
 * name, drive the one-time auto-pick of the best reachable port, and replace the selected entry so
 * its latency stays current. GroupedServerCard renders one card per group, PortButton one
 * focusable tile per port, and PingBar a latency bar coloured by pingColor.
 */
package com.example.kayaliott.ui.dialogs

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.utils.RealTimePingUpdater
import com.example.kayaliott.utils.ServerNameMapper
import kotlinx.coroutines.delay

/**
 * The selection, auto mode and the auto-pick flag live here; a tap on a port turns auto mode off,
 * and the Apply button hands both values to the caller.
 */
@Composable
fun ServerSelectionDialog(
    servers: List<TestedServerOption>,
    onServerSelected: (TestedServerOption, Boolean) -> Unit,
    onAutoSelect: () -> Unit,
    onTestAgain: () -> Unit,
    onDismiss: () -> Unit,
    rememberChoice: Boolean,
    onRememberChoiceChanged: (Boolean) -> Unit,
    isTesting: Boolean = false,
    initialAutoMode: Boolean = true,
    initialSelectedServer: TestedServerOption? = null
) {
    // remember has no key, so a later change to initialSelectedServer or initialAutoMode is
    // ignored while the dialog stays composed.
    var selectedServer by remember { mutableStateOf(initialSelectedServer) }
    var autoMode by remember { mutableStateOf(initialAutoMode) }

    // Starts true when a server was passed in, so auto mode does not override that choice on the
    // first ping update; turning the switch back on clears it.
    var hasAutoSelected by remember { mutableStateOf(initialSelectedServer != null) }

    // Focus management for Apply button
    val applyButtonFocusRequester = remember { FocusRequester() }

    // Real-time ping updater
    val pingUpdater = remember(servers) {
        // Keyed on the list, so a new list instance, for example after Test Again, builds a fresh
        // updater and restarts both effects keyed on it.
        RealTimePingUpdater(servers)
    }

    // Collect updated servers flow
    val updatedServers by pingUpdater.serversFlow.collectAsState()

    // Start updates when dialog opens, stop when it closes; a re-test brings a new list and updater
    LaunchedEffect(pingUpdater) {
        Log.d("ServerSelectionDialog", "\uD83D\uDE80 Starting real-time ping updates")
        pingUpdater.startUpdating()
    }

    // Stops pinging when the dialog leaves composition or the list is replaced, so updates never
    // outlive it.
    DisposableEffect(pingUpdater) {
        onDispose {
            pingUpdater.stopUpdating()
        }
    }

    // Group servers by base name using updated servers
    val groupedServers = remember(updatedServers) {
        // Regrouped only when the flow emits a list that differs from the previous one.
        groupServersByBase(updatedServers)
    }

    // Debug logging
    Log.d("ServerSelectionDialog", "\uD83D\uDCCA Dialog: ${servers.size} servers, ${groupedServers.size} groups")

    // Auto-select initial server - only once when first server becomes available
    LaunchedEffect(autoMode, updatedServers) {
        // Only auto-select if in auto mode AND we haven't done it yet AND we have servers
        if (autoMode && !hasAutoSelected && updatedServers.isNotEmpty()) {
            // Only reachable servers compete. If none is reachable, nothing is picked and
            // hasAutoSelected stays false, so this effect tries again on the next ping update.
            // The score is a Long: a server with no latency yet sorts after the measured ones
            // instead of overflowing to the front.
            val bestServer = updatedServers
                .filter { it.isReachable }
                .minByOrNull { it.priority * 10000L + (it.latencyMs ?: Int.MAX_VALUE) }

            // With the score above, priority 1 at 80 ms scores 10080 and priority 2 at 20 ms
            // scores 20020, so priority decides unless latencies reach 10000 ms; latency only
            // breaks ties within a priority.
            if (bestServer != null) {
                selectedServer = bestServer
                // Once set, later ping updates cannot replace the chosen server, even when another
                // port becomes faster.
                hasAutoSelected = true
                Log.d("ServerSelectionDialog", "Auto-selected (stable): ${bestServer.serverName} Port ${bestServer.port}")
            }
        }
    }

    // Real-time update: Update selected server if it gets new ping data
    LaunchedEffect(updatedServers, selectedServer) {
        // Entries are matched by name and port, not by equality, because a refreshed entry carries
        // new latency data; the !! is needed since a delegated state property cannot be
        // smart-cast. If no entry matches, the old object stays selected.
        if (selectedServer != null && updatedServers.isNotEmpty()) {
            // Find the updated version of the currently selected server
            val updatedSelectedServer = updatedServers.find {
                it.serverName == selectedServer!!.serverName && it.port == selectedServer!!.port
            }

            // If we found an updated version with new ping data, update the selection
            if (updatedSelectedServer != null && updatedSelectedServer != selectedServer) {
                // Only update if the new data is actually different (to avoid infinite loops)
                selectedServer = updatedSelectedServer
            }
        }
    }

    // Auto-focus Apply button when a server is selected; a ping refresh of the same server does not pull focus back
    LaunchedEffect(selectedServer?.serverName, selectedServer?.port) {
        // Keyed on name and port only, so swapping in a refreshed entry of the same port does not
        // rerun this; a new selection within 300 ms cancels the pending delay, and only the last
        // one requests focus.
        if (selectedServer != null) {
            delay(300)
            try {
                // A failed focus request is caught and logged, so it cannot end the effect with an
                // exception.
                applyButtonFocusRequester.requestFocus()
                Log.d("ServerSelectionDialog", "v2.5.0: Focus requested on Apply button")
            } catch (e: Exception) {
                Log.w("ServerSelectionDialog", "v2.5.0: Could not request focus: ${e.message}")
            }
        }
    }

    // Clicks outside do not close the dialog, so only back press and Cancel reach onDismiss;
    // disabling the platform width lets the Surface take 95% of the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1A1A1A)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Select Server",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )

                // isTesting also disables Test Again below, so a second test cannot be started
                // from here while one runs.
                if (isTesting) {
                    Text(
                        text = "Testing servers...",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFB0B0B0)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Auto-select best server",
                        color = Color.White,
                        modifier = Modifier.weight(1f)
                    )
                    // Turning auto mode off keeps the current selection. Turning it on clears
                    // hasAutoSelected, and the auto-pick effect reruns at once because autoMode is
                    // one of its keys, replacing the current selection with the best reachable
                    // server.
                    Switch(
                        checked = autoMode,
                        onCheckedChange = { enabled ->
                            autoMode = enabled
                            if (enabled) {
                                // Let the auto-select effect pick a server again
                                hasAutoSelected = false
                            }
                        }
                    )
                }

                // weight(1f) gives the list only the height left over, so the checkbox and button
                // rows stay visible with long lists.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A manual pick turns auto mode off, so Apply then reports false as the second
                    // argument.
                    items(groupedServers) { group ->
                        GroupedServerCard(
                            group = group,
                            selectedServer = selectedServer,
                            onPortSelected = { server ->
                                selectedServer = server
                                autoMode = false
                            }
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dialog keeps no copy of this flag; it shows the rememberChoice
                    // parameter, so the box only changes when the caller passes the new value
                    // back.
                    Checkbox(
                        checked = rememberChoice,
                        onCheckedChange = onRememberChoiceChanged
                    )
                    Text(
                        text = "Remember my choice",
                        color = Color.White
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Cancel")
                    }
                    // Only raises the callback; fresh results arrive as a new servers list, which
                    // rebuilds the updater.
                    OutlinedButton(
                        onClick = onTestAgain,
                        enabled = !isTesting,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Test Again")
                    }
                    // Calls onAutoSelect directly and does not change selectedServer or autoMode
                    // inside the dialog.
                    OutlinedButton(
                        onClick = onAutoSelect,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Fastest")
                    }
                    // Disabled until a server is selected, and the let also skips the call when
                    // the selection is null.
                    Button(
                        onClick = {
                            selectedServer?.let { onServerSelected(it, autoMode) }
                        },
                        enabled = selectedServer != null,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(applyButtonFocusRequester)
                    ) {
                        Text("Apply")
                    }
                }
            }
        }
    }
}

// Data class to hold grouped server information
data class ServerGroup(
    val baseName: String,      // real name for internal use
    val maskedName: String,    // masked for display
    val priority: Int,
    val ports: List<TestedServerOption>
)

/**
 * groupBy keeps the order in which names first appear, and sortedBy is stable, so groups with
 * equal priority keep that order. For [A:443 p2, B:80 p1, A:80 p2] the result is B with port 80,
 * then A with ports 80 and 443. An empty input gives an empty list.
 */
fun groupServersByBase(servers: List<TestedServerOption>): List<ServerGroup> {
    return servers
        .groupBy { it.serverName } // Use full server name as base
        .map { (baseName, portOptions) ->
            val firstPort = portOptions.first()
            ServerGroup(
                baseName = baseName,
                maskedName = ServerNameMapper.getCompactMaskedName(baseName, firstPort.priority),
                priority = firstPort.priority,
                ports = portOptions.sortedBy { it.port } // Sort ports for consistent display
            )
        }
        .sortedBy { it.priority }
}

@Composable
private fun GroupedServerCard(
    group: ServerGroup,
    selectedServer: TestedServerOption?,
    onPortSelected: (TestedServerOption) -> Unit
) {
    // One card per group, with the display name and a row of port tiles.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF242424))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = group.maskedName,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each tile gets weight(1f), so all ports of a group share the row width equally.
                for (port in group.ports) {
                    PortButton(
                        server = port,
                        isSelected = selectedServer == port,
                        onClick = { onPortSelected(port) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun PortButton(
    server: TestedServerOption,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The port is shown as a letter from ServerNameMapper, not as its number.
    val portLetter = ServerNameMapper.getPortLetter(server.port)
    val portName = "Port $portLetter"

    // One interaction source feeds both focusable and clickable, so the focus state read here
    // drives the colours below.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Order of cases matters: an unreachable tile gets the grey fill even when it is selected or
    // focused.
    val backgroundColor = when {
        !server.isReachable -> Color(0xFF3A3A3A)
        isSelected -> Color(0xFF4CAF50)
        isFocused -> Color(0xFF444444)
        else -> Color(0xFF2D2D2D)
    }

    // Focus is checked before selection, so a focused selected tile shows the focus border rather
    // than the selection border.
    val borderColor = when {
        isFocused -> Color(0xFFFFD700)
        isSelected -> Color(0xFFD4AF37)
        else -> Color(0xFF3A3A3A)
    }

    val borderWidth = if (isFocused || isSelected) 2.dp else 1.dp

    val textColor = when {
        !server.isReachable -> Color.Gray
        !isSelected && !isFocused -> Color(0xFFB0B0B0)
        else -> Color.White
    }

    // focusable is not tied to reachability, so an unreachable tile can still receive focus while
    // its clicks do nothing. indication = null removes the ripple, leaving the colour changes as
    // the only feedback.
    Column(
        modifier = modifier
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = server.isReachable,
                onClick = onClick
            )
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = portName,
                style = MaterialTheme.typography.bodyMedium,
                color = textColor,
                fontWeight = if (!isSelected && !isFocused) FontWeight.Normal else FontWeight.Bold
            )
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Selected",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            }
        }

        // A reachable port with no latency yet is also labelled Offline.
        if (server.isReachable && server.latencyMs != null) {
            Text(
                text = "${server.latencyMs}ms",
                style = MaterialTheme.typography.bodySmall,
                color = textColor,
                fontWeight = FontWeight.Medium
            )
            PingBar(server.latencyMs)
        } else {
            Text(
                text = "Offline",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFFF6B6B)
            )
        }
    }
}

/** The colour band of a ping: green to 100 ms, light green to 200, amber to 400, red above. */
internal fun pingColor(latencyMs: Int): Color = when {
    // Bounds are inclusive: exactly 100 ms is still in the first band and 101 ms moves to the
    // second.
    latencyMs <= 100 -> Color(0xFF4CAF50)
    latencyMs <= 200 -> Color(0xFF8BC34A)
    latencyMs <= 400 -> Color(0xFFFFC107)
    else -> Color(0xFFFF6B6B)
}

@Composable
private fun PingBar(latencyMs: Int) {
    // Lower latency fills more of the bar
    // Fill is 1 - ms/400: 100ms gives 0.75, 200ms gives 0.5, 400ms gives 0. Values are clamped
    // to 0.1..1 below, so the bar never disappears. Latency above 400ms is fixed at 0.1.
    val fillFraction = if (latencyMs <= 400) 1f - latencyMs / 400f else 0.1f
    // The colour uses the same latency value as the fill, so a short bar and a warm colour appear
    // together.
    val color = pingColor(latencyMs)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(Color(0xFF3A3A3A), RoundedCornerShape(2.dp))
    ) {
        // Near the top of the range the clamp takes over: 380 ms gives 0.05, shown as 0.1, the
        // same length as latencies above 400 ms. A negative value would exceed 1 and is cut to a
        // full bar.
        Box(
            modifier = Modifier
                .fillMaxWidth(fillFraction.coerceIn(0.1f, 1f))
                .fillMaxHeight()
                .background(color, RoundedCornerShape(2.dp))
        )
    }
}
