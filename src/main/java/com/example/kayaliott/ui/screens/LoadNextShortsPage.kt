/*
 * Requests the page after the current one from the shorts service. In the callback, it appends
 * that page's shuffled items to the shared feed state and updates the more-pages flag.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ShortsApiService

internal fun loadNextShortsPage(
    shortsApi: ShortsApiService,
    currentPage: MutableIntState,
    shorts: MutableState<List<ShortsApiService.ShortItem>>,
    hasMore: MutableState<Boolean>
) {
    val nextPage = currentPage.intValue + 1
    Log.d("MovieShortsScreen", "Loading page $nextPage...")
    shortsApi.getShortsFeed(nextPage, 10) { result ->
        result.onSuccess { response ->
            if (response.success) {
                // Only the new page is shuffled, so earlier items keep their order, and a null
                // feed adds nothing.
                val newShorts = (response.feed ?: emptyList()).shuffled()
                shorts.value = shorts.value + newShorts
                hasMore.value = response.pagination?.hasMore ?: false
                // A failed or unsuccessful response leaves the counter unchanged, so the same page
                // is requested again next time.
                currentPage.intValue = nextPage
                Log.d("MovieShortsScreen", "Loaded and SHUFFLED page $nextPage: ${newShorts.size} shorts, hasMore=${hasMore.value}")
            }
        }
    }
}
