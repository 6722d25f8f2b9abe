/*
 * Reads the stored playback sessions once through AnalyticsStorage and shows totals over all of
 * them, then one row per session. The totals and the rows use the same formatting helpers: binary
 * units for data and decimal units for speed. An empty store shows a single message in place of
 * both.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kayaliott.analytics.AnalyticsSession
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.ui.theme.HomeColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Data usage of the stored playback sessions: the totals, then each session, newest first, with
 * its data used, average speed and buffering events.
 */
@Composable
fun DataUsageAnalyticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The list is remembered once per entry to the screen, so sessions stored while it is open
    // appear only after it is opened again. reversed() flips the storage order for display.
    val sessions = remember { AnalyticsStorage(context).getSessions().reversed() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
            .padding(16.dp)
    ) {
        BackTitleBar(title = "Data Usage", onBack = onBack)

        if (sessions.isEmpty()) {
            Text(
                text = "No playback sessions recorded yet",
                modifier = Modifier.padding(16.dp),
                color = HomeColors.textSecondary
            )
            // This return leaves the Column lambda early, which skips the totals and the list. It
            // also keeps the average below from dividing by a size of zero.
            return@Column
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            UsageFigure("Sessions", sessions.size.toString())
            // The byte counts are summed as Long before formatting, so large totals keep full
            // precision until they become a GB value.
            UsageFigure("Total data", formatDataSize(sessions.sumOf { it.bytesDownloaded }))
            // This is a Long division, so it truncates. For example, 1500, 1000 and 700 kbps sum
            // to 3200; 3200 / 3 = 1066, which reads "1.1 Mbps".
            UsageFigure("Average speed", formatSpeedKbps(sessions.sumOf { it.avgSpeedKbps } / sessions.size))
            UsageFigure("Buffering events", sessions.sumOf { it.bufferingEvents }.toString())
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by sessionId. LazyColumn rejects duplicate keys, so ids must be
            // unique within the list.
            items(sessions, key = { it.sessionId }) { session -> SessionRow(session) }
        }
    }
}

@Composable
private fun UsageFigure(label: String, value: String) {
    Column {
        Text(text = value, color = HomeColors.focusGold, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(text = label, color = HomeColors.textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One session: what was played and when, how long, data used, average speed and buffering.
 */
@Composable
private fun SessionRow(session: AnalyticsSession) {
    // startTime is treated as epoch milliseconds and formatted in the default locale and time zone
    // on every recomposition.
    val started = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(session.startTime))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(HomeColors.cardGlass, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Underscores become spaces and only the first letter is capitalised. For example,
            // "live_tv" with id 7 reads "Live tv #7".
            Text(
                text = "${session.contentType.replace('_', ' ').replaceFirstChar { it.uppercase() }} #${session.contentId}",
                color = HomeColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            // Integer division gives whole minutes only: 119 999 ms shows "1 min", and anything
            // under a minute shows "0 min".
            Text(text = "$started · ${session.durationMs / 60_000} min", color = HomeColors.textMuted)
        }
        Text(text = formatDataSize(session.bytesDownloaded), color = HomeColors.textPrimary)
        Text(text = formatSpeedKbps(session.avgSpeedKbps), color = HomeColors.textSecondary)
        Text(text = "${session.bufferingEvents} buffering", color = HomeColors.textSecondary)
    }
}

/** 1536 bytes read "1.5 KB", 5 242 880 "5.0 MB". */
private fun formatDataSize(bytes: Long): String = when {
    // The thresholds are powers of 1024, checked from the largest down. For example, 3 221 225 472
    // bytes reads "3.00 GB". Values under 1024, negatives included, fall to the plain byte branch.
    bytes >= 1L shl 30 -> String.format(Locale.US, "%.2f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}

/**
 * This uses a decimal threshold, unlike the binary one for data. For example, 999 reads "999 kbps"
 * and 2500 reads "2.5 Mbps".
 */
private fun formatSpeedKbps(kbps: Long): String =
    if (kbps >= 1000) String.format(Locale.US, "%.1f Mbps", kbps / 1000.0) else "$kbps kbps"
