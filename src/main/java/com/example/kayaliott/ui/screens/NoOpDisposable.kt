package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Helper class for no-op disposable.
 */
class NoOpDisposable : DisposableEffectResult {
    /**
     * Intentionally empty: disposing this releases nothing.
     */
    override fun dispose() {}
}
