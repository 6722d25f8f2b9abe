/*
 * Turns key-down events from a remote, media keys and a keyboard into paging on the shorts pager
 * and into toggles of playback state shared with the screen. Paging keys launch coroutines in the
 * supplied scope that animate PagerState and wrap around at either end. Play/pause, mute and
 * overlay keys flip the shared MutableState flags that the screen reads. The shorts list and
 * hasMorePages are vals fixed at construction, so the boundary checks only see new data through a
 * new handler. onKeyEvent reports whether the event was consumed.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.example.kayaliott.api.ShortsApiService

import kotlinx.coroutines.launch

/**
 * Key event handler for ShortsFeed.
 */
class ShortsFeedKeyHandler(
    private val controlBarFocusRequester: FocusRequester,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val shorts: List<ShortsApiService.ShortItem>,
    private val pagerState: PagerState,
    private val shortsApi: ShortsApiService,
    private val onWatchMovie: (movieId: Int, title: String, posterUrl: String?) -> Unit,
    private val onBrowseAll: () -> Unit,
    private val hasMorePages: Boolean,
    private val onLoadMore: () -> Unit,
    private val isPaused: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val showControlsOverlay: MutableState<Boolean>
) {
    /**
     * Only KeyDown is acted on, so one press-and-release flips a flag once rather than twice.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        var handled = false
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionDown -> {
                    // requestFocus can throw when the requester is not attached to a focusable
                    // node. The catch logs the failure and leaves handled false, so the event is
                    // not reported as consumed.
                    try {
                        controlBarFocusRequester.requestFocus()
                        handled = true
                        android.util.Log.d("ShortsFeed", "Navigating DOWN to control bar")
                    } catch (e: Exception) {
                        android.util.Log.e("ShortsFeed", "Failed to focus control bar: ${e.message}")
                    }
                }

                Key.DirectionRight, Key.MediaNext, Key.MediaFastForward -> {
                    // currentPage is read inside the launched coroutine, so it reflects the pager
                    // when the coroutine runs, not when the key was pressed. handled is set true
                    // at once, without waiting for the scroll.
                    scope.launch {
                        val currentPage = pagerState.currentPage
                        // At the last loaded short: fetch more if available, otherwise wrap to the start
                        if (currentPage >= shorts.size - 1) {
                            // With 10 shorts on page 9, the handler calls onLoadMore if
                            // hasMorePages is true, and otherwise scrolls to page 0. onLoadMore
                            // does not move the pager itself.
                            if (hasMorePages) onLoadMore() else pagerState.animateScrollToPage(0)
                        } else {
                            pagerState.animateScrollToPage(currentPage + 1)
                        }
                    }
                    handled = true
                }

                Key.DirectionLeft, Key.MediaPrevious, Key.MediaRewind -> {
                    scope.launch {
                        val currentPage = pagerState.currentPage
                        // Left wraps the other way: from page 0 of 10 shorts it scrolls to page 9.
                        // Unlike Right, it never asks for more pages.
                        val prevPage =
                            if (currentPage <= 0) shorts.size - 1 else currentPage - 1
                        pagerState.animateScrollToPage(prevPage)
                    }
                    handled = true
                }

                Key.Enter, Key.DirectionCenter, Key.NumPadEnter -> {
                    // getOrNull skips the action when no short is loaded at the current page, but
                    // the key is still reported as handled. trackEvent runs before onWatchMovie,
                    // and a short without a movie passes movie id 0.
                    shorts.getOrNull(pagerState.currentPage)?.let { short ->
                        shortsApi.trackEvent(ShortsApiService.EventTypes.MOVIE_DETAILS_CLICKED, short.id)
                        onWatchMovie(
                            short.movie?.id ?: 0,
                            short.title,
                            short.posterUrl
                        )
                    }
                    handled = true
                }

                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause, Key.Spacebar -> {
                    // Only the shared flag is flipped here; nothing in this class calls a player.
                    isPaused.value = !isPaused.value
                    handled = true
                    android.util.Log.d("ShortsFeed", "Play/Pause toggled: isPaused=${isPaused.value}")
                }

                // Key(186) is matched by raw key code together with Key.B. This branch and the
                // Key.M branch flip the same isMuted flag and differ only in their log text.
                Key.MediaAudioTrack, Key(186), Key.B -> {
                    isMuted.value = !isMuted.value
                    handled = true
                    android.util.Log.d(
                        "ShortsFeed",
                        "Mute toggled via BLUE: isMuted=${isMuted.value}"
                    )
                }

                // Three branches (Y or 185, Menu/Help/I/Up, and 183 or R) flip the same
                // showControlsOverlay flag and differ only in their logs. Pressing any two of them
                // in a row returns the overlay to its earlier state.
                Key.Y, Key(185) -> {
                    showControlsOverlay.value = !showControlsOverlay.value
                    handled = true
                    android.util.Log.d(
                        "ShortsFeed",
                        "Controls toggled via YELLOW: ${showControlsOverlay.value}"
                    )
                }

                Key.Menu, Key.Help, Key.I, Key.DirectionUp -> {
                    showControlsOverlay.value = !showControlsOverlay.value
                    handled = true
                    android.util.Log.d(
                        "ShortsFeed",
                        "Controls overlay toggled: ${showControlsOverlay.value}"
                    )
                }

                Key(183), Key.R -> {
                    showControlsOverlay.value = !showControlsOverlay.value
                    handled = true
                    android.util.Log.d(
                        "ShortsFeed",
                        "Controls overlay toggled via RED: ${showControlsOverlay.value}"
                    )
                }

                Key(184), Key.G -> {
                    // onBrowseAll is called directly on the key event, not through the scope as
                    // the paging keys are.
                    onBrowseAll()
                    handled = true
                    android.util.Log.d("ShortsFeed", "Browse All triggered via GREEN button")
                }

                Key.M -> {
                    isMuted.value = !isMuted.value
                    handled = true
                    android.util.Log.d("ShortsFeed", "Mute toggled via M: isMuted=${isMuted.value}")
                }
            }
        }
        // False is returned for key-up events and unmapped keys, so they are not marked as
        // consumed.
        return handled
    }
}
