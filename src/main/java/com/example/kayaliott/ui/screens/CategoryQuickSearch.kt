/*
 * Draws the category filter as a controlled text field. The caller owns searchQuery and does the
 * filtering; this field only reads the value and writes each edit back.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The category filter field of the home screen; a blank filter shows every category.
 */
@Composable
internal fun CategoryQuickSearch(searchQuery: MutableState<String>) {
    // Each edit replaces the whole value of searchQuery, so every composable that reads it
    // recomposes with the new filter.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text("Filter categories") },
        singleLine = true
    )
}
