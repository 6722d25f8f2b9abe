/*
 * A Compose dispose handle that tells the shorts service to end its session when the effect that
 * returned it leaves composition.
 */
package com.example.kayaliott.ui.screens

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import com.example.kayaliott.api.ShortsApiService

class EndSessionOnDispose(
    private val shortsApi: ShortsApiService
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("MovieShortsScreen", "Ending session")
        shortsApi.endSession()
    }
}
