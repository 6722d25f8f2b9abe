/*
 * Stops a quick ping update loop when its Compose effect leaves: the updater stops, its coroutine
 * job is cancelled and the shared state holder is cleared.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.kayaliott.utils.QuickPingUpdater

import kotlinx.coroutines.Job

/**
 * Helper class for quick ping updater disposal.
 */
class QuickPingDisposable(
    private val updater: QuickPingUpdater,
    private val job: Job,
    private val quickPingUpdaterState: MutableState<QuickPingUpdater?>
) : DisposableEffectResult {
    override fun dispose() {
        updater.stopUpdating()
        job.cancel()
        quickPingUpdaterState.value = null
    }
}
