/*
 * Acts as a Compose effect result whose disposal sets MainActivity's onSelectPressed and
 * onBackPressed both to null.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.kayaliott.MainActivity

/**
 * Clears the SELECT/BACK listeners on dispose.
 */
class ClearSelectBackHandlersOnDispose : DisposableEffectResult {
    override fun dispose() {
        MainActivity.onSelectPressed = null
        MainActivity.onBackPressed = null
    }
}
