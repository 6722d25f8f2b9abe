/*
 * Shows a small floating card, animated in and out as the caller flips visible, that reports the
 * active server and its latest ping and offers two actions. It keeps no state of its own: the
 * caller passes the name and ping and handles onDismiss and onChangeServer, so the card redraws
 * only when those inputs change.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.ui.dialogs.pingColor

/**
 * Small card under the live player's 🌐 button: the server in use (its masked name), its live
 * ping and a way to another server. A null [pingMs] means no answer has come yet.
 */
@Composable
fun ServerQuickInfoPopup(
    visible: Boolean,
    serverName: String,
    pingMs: Int?,
    onChangeServer: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // AnimatedVisibility uses its default enter and exit transitions, and while visible is false
    // the card is not composed, so it takes no space and receives no clicks. The caller's modifier
    // goes on this wrapper, so any positioning applies to the animated container.
    AnimatedVisibility(visible = visible, modifier = modifier) {
        // Width is held between 220dp and 300dp, so a long server name wraps inside 300dp instead
        // of widening the card, and a short one still leaves room for the ping row. The 0.95 alpha
        // background keeps the card readable over video.
        Surface(
            modifier = Modifier.widthIn(min = 220.dp, max = 300.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Header row: SpaceBetween puts the title at the start and the close button at the
                // end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "\uD83C\uDF10 Server",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The close button only calls onDismiss; the card disappears only once the
                    // caller sets visible to false in response.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color.White.copy(alpha = 0.7f)
                        )
                    }
                }
                // The name is drawn exactly as passed, with no line limit, so a long name wraps
                // onto several lines.
                Text(
                    text = serverName,
                    color = Color(0xFFD4AF37),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // SpaceBetween pushes the label to the start and the value to the end. With pingMs
                // null the value reads "measuring…" in half-transparent white; with pingMs = 42 it
                // reads "42 ms", coloured by pingColor(42).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "Ping:",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp
                    )
                    // Graded like the ping bar of the server dialog
                    Text(
                        text = if (pingMs != null) "$pingMs ms" else "measuring\u2026",
                        color = pingMs?.let { pingColor(it) } ?: Color.White.copy(alpha = 0.5f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The button only forwards to onChangeServer and does not hide the popup, so
                // whether the card closes when another server is picked is left to the caller.
                Button(
                    onClick = onChangeServer,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37))
                ) {
                    // Black text is set by hand because only the container colour is overridden in
                    // the button colours.
                    Text("Change Server", color = Color.Black)
                }
            }
        }
    }
}
