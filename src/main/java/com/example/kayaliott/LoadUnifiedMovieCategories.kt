/*
 * Requests the unified movie categories and stores them in the given state, with the write posted
 * to the main looper; a failed or unsuccessful response leaves the state unchanged.
 */
package com.example.kayaliott

import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category

suspend fun loadUnifiedMovieCategories(
    apiService: ApiService,
    movieCategories: MutableState<List<Category>>
) {
    apiService.getUnifiedMovieCategories(false) { res ->
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            if (res.isSuccess && res.getOrThrow().success) {
                movieCategories.value = res.getOrThrow().categories
            }
        }
    }
}
