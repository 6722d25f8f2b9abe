package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.StreamItem

/**
 * The quick global search field of the home screen, with a link to the full search screen.
 * The state holders are written here and shown by GlobalSearchResultsContent.
 */
@Composable
internal fun GlobalSearchBar(
    apiService: ApiService,
    selectedTab: MutableIntState,
    globalSearchQuery: MutableState<String>,
    showGlobalResults: MutableState<Boolean>,
    isGlobalSearching: MutableState<Boolean>,
    globalSearchResults: MutableState<List<StreamItem>>,
    onSearchClick: () -> Unit
) {
    // Searches across content and keeps only the results for the current tab
    fun performGlobalSearch(query: String) {
        // Queries under two characters hide the results panel without calling the API. The
        // previous globalSearchResults are kept but not shown.
        if (query.length < 2) {
            showGlobalResults.value = false
            return
        }
        isGlobalSearching.value = true
        showGlobalResults.value = true
        // Each keystroke that leaves two or more characters starts its own request, and none is
        // cancelled. Whichever response posts last sets the shown results.
        apiService.search(query) { result ->
            Handler(Looper.getMainLooper()).post {
                isGlobalSearching.value = false
                result.onSuccess { response ->
                    if (response.success) {
                        // The tab is read when the response arrives, not when the query was sent.
                        // Switching tabs mid-request picks that tab's slice. Tabs 2, 3 and 4 map
                        // to their own result list; every other tab gets all of them.
                        globalSearchResults.value = when (selectedTab.intValue) {
                            2 -> response.results.live
                            3 -> response.results.movies
                            4 -> response.results.series
                            else -> response.results.live + response.results.movies + response.results.series
                        }
                    }
                }.onFailure {
                    globalSearchResults.value = emptyList()
                }
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = globalSearchQuery.value,
            onValueChange = { query ->
                globalSearchQuery.value = query
                performGlobalSearch(query)
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Search ${getTabName(selectedTab.intValue)}") },
            singleLine = true
        )
        TextButton(onClick = onSearchClick) {
            Text("Full Search")
        }
    }
}
