/*
 * Waits 100 ms, then asks the stored requester for focus, swallowing any exception the request
 * throws.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun restoreSeriesLibraryFocus(
    lastFocusedItemRequester: FocusRequester,
) {
    delay(100)
    try {
        lastFocusedItemRequester.requestFocus()
    } catch (e: Exception) {
    }
}
