/*
 * Advances the shorts pager by one page with an animation. At the last item, it either asks the
 * caller for more shorts or jumps back to the first one.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.foundation.pager.PagerState
import com.example.kayaliott.api.ShortsApiService

suspend fun advanceShortsFeed(
    pagerState: PagerState,
    shorts: List<ShortsApiService.ShortItem>,
    hasMorePages: Boolean,
    onLoadMore: () -> Unit
) {
    val currentPos = pagerState.currentPage
    val lastPos = shorts.size - 1

    Log.d("ShortsFeed", "Next pressed: pos=$currentPos, lastPos=$lastPos")

    // An empty list gives a lastPos of -1, so page 0 counts as the last page.
    if (currentPos >= lastPos) {
        if (hasMorePages) {
            onLoadMore()
        } else {
            // No more pages: wrap around to the first short
            pagerState.scrollToPage(0)
        }
    } else {
        pagerState.animateScrollToPage(currentPos + 1)
    }
}
