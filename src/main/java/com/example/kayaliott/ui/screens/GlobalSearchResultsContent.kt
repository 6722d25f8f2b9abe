/*
 * Renders the quick-search result panel from state holders that GlobalSearchBar writes. A header
 * shows the result count and a Close button, followed by either a no-results line quoting the
 * query or a scrolling list of item names. Only Close writes back, and only to showGlobalResults.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.kayaliott.models.StreamItem

/**
 * The results of the quick global search: one row per item, opened through onItemClick.
 * Close hides the panel and keeps the query.
 */
@Composable
internal fun GlobalSearchResultsContent(
    onItemClick: (StreamItem) -> Unit,
    globalSearchResults: MutableState<List<StreamItem>>,
    showGlobalResults: MutableState<Boolean>,
    globalSearchQuery: MutableState<String>
) {
    // The 320 dp cap keeps the panel short; longer result lists scroll inside the LazyColumn
    // instead of growing it.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${globalSearchResults.value.size} results",
                style = MaterialTheme.typography.labelLarge
            )
            TextButton(onClick = { showGlobalResults.value = false }) {
                Text("Close")
            }
        }
        // A failed search also lands here, because the search bar sets the list to empty on
        // failure. The message quotes the current query, e.g. No results for "ab".
        if (globalSearchResults.value.isEmpty()) {
            Text(
                text = "No results for \"${globalSearchQuery.value}\"",
                modifier = Modifier.padding(16.dp)
            )
        } else {
            LazyColumn {
                // Items have no key, so rows are matched by position when the list changes.
                items(globalSearchResults.value) { item ->
                    Text(
                        text = item.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onItemClick(item) }
                            .padding(16.dp)
                    )
                }
            }
        }
    }
}
