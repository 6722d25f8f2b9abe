/*
 * Gives a Compose effect a disposal step that does nothing.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op disposable.
 */
class IdleDisposable : DisposableEffectResult {
    override fun dispose() {}
}
