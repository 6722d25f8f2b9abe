/*
 * Copies each value from updater.pingFlow into currentQuickPing, suspending while the flow keeps
 * emitting.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.utils.QuickPingUpdater

suspend fun collectQuickPings(
    updater: QuickPingUpdater,
    currentQuickPing: MutableState<Int?>,
) {
    updater.pingFlow.collect { latestPing ->
        currentQuickPing.value = latestPing
    }
}
