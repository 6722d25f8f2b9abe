/*
 * Builds the two dialogs of the reporting flow: one to choose a report type and one to show how it
 * went. ReportSelectionDialog keeps only the chosen type itself; the quota, the in-flight flag and
 * what happens on submit all come from the caller through parameters and callbacks. The caller is
 * expected to flip isSubmitting while its request runs and then swap in ReportResultDialog with
 * the outcome. Both dialogs share the dark container and gold confirm styling.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.network.ReportType

/**
 * Lets the viewer report a problem with [channelName] (a channel, movie or episode): pick a
 * [ReportType], then "Submit" hands it to [onReportSelected]. Shows how many reports are left this
 * hour; at 0 the choices and "Submit" are disabled. While [isSubmitting] a spinner replaces the
 * submit label. "Cancel" and Back call [onDismiss].
 */
@Composable
fun ReportSelectionDialog(
    channelName: String,
    remainingReports: Int,
    onReportSelected: (ReportType) -> Unit,
    onDismiss: () -> Unit,
    isSubmitting: Boolean = false
) {
    // Null until a row is tapped, and Submit stays disabled while it is null. It survives
    // recompositions but starts over as null each time the dialog enters composition again.
    var selectedType by remember { mutableStateOf<ReportType?>(null) }
    // One flag that locks the rows and Submit together. For example, 3 reports left with
    // isSubmitting true gives false, so the choice cannot change and Submit cannot be pressed
    // again mid-request. Zero or fewer reports left also gives false.
    val canReport = remainingReports > 0 && !isSubmitting
    // The gold is reused for the Submit fill, the Cancel text and the selected radio, so all three
    // change together if this value changes.
    val gold = Color(0xFFD4AF37)

    // Submit passes the selection through a null-safe let, so even a click with nothing chosen
    // calls nothing. Back, a tap outside and Cancel all go to the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { selectedType?.let(onReportSelected) },
                enabled = canReport && selectedType != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = gold,
                    contentColor = Color(0xFF0A0A0A)
                )
            ) {
                // Submit is disabled while isSubmitting, because canReport is false then, so the
                // spinner shows inside a button that cannot be pressed.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color(0xFF0A0A0A),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Submit")
                }
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = gold)
            ) {
                Text("Cancel")
            }
        },
        title = { Text("Report a Problem") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Long titles are capped at two lines so they cannot push the choices out of view.
                Text(
                    text = channelName,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
                // Every value that is not positive, including negatives, takes the red "no reports
                // left" branch. The colour uses the same test, so the text and its colour always
                // agree.
                Text(
                    text = if (remainingReports > 0) {
                        "$remainingReports reports left this hour"
                    } else {
                        "No reports left this hour. Please try again later."
                    },
                    color = if (remainingReports > 0) Color.White.copy(alpha = 0.7f) else Color(0xFFFF5252),
                    fontSize = 13.sp
                )
                // Rows follow the declaration order of ReportType.entries. The selectable modifier
                // sits on the whole Row, so tapping the label selects just as tapping the circle
                // does, and Role.RadioButton tells accessibility services it is one choice of a
                // group.
                ReportType.entries.forEach { type ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = type == selectedType,
                                enabled = canReport,
                                role = Role.RadioButton,
                                onClick = { selectedType = type }
                            )
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Its onClick is null, so the radio never takes clicks itself; the Row's
                        // selectable is the only click target, which avoids a double handler. Its
                        // selected state uses the same comparison as the Row.
                        RadioButton(
                            selected = type == selectedType,
                            onClick = null,
                            enabled = canReport,
                            colors = RadioButtonDefaults.colors(selectedColor = gold)
                        )
                        // Labels fade to 40% alpha under the same canReport test that disables the
                        // radio, so the rows look as disabled as they are.
                        Text(
                            text = type.label,
                            modifier = Modifier.padding(start = 8.dp),
                            color = if (canReport) Color.White else Color.White.copy(alpha = 0.4f)
                        )
                    }
                }
            }
        },
        containerColor = Color(0xFF1A1A1A),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.9f)
    )
}

/**
 * Outcome of a report: the large [icon] emoji, [title] in [iconColor], and [message] (may hold
 * line breaks). "OK" and Back call [onDismiss].
 */
@Composable
fun ReportResultDialog(
    title: String,
    message: String,
    icon: String,
    iconColor: Color,
    onDismiss: () -> Unit
) {
    // There is no dismiss button: OK, Back and a tap outside all call onDismiss, so the caller
    // handles them as one.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD4AF37),
                    contentColor = Color(0xFF0A0A0A)
                )
            ) {
                Text("OK")
            }
        },
        icon = { Text(text = icon, fontSize = 48.sp) },
        title = {
            Text(
                text = title,
                color = iconColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        },
        text = {
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        },
        containerColor = Color(0xFF1A1A1A),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.9f)
    )
}
