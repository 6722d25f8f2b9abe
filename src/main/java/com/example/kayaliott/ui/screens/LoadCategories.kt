/*
 * Loads the live categories, then finds the category that holds a given channel by fetching the
 * first page of each category in turn. loadCategories raises the loading flag and passes the
 * result, posted to the main looper, to handleCategoriesResult. That function stores the
 * categories and runs a search that sends one request at a time. The search stops at the first
 * category whose first page contains the channel and fills the selected category, its channels and
 * the more-channels flag. If no category matches, the first category is selected and handed to
 * loadChannelsForCategory.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem

fun loadCategories(
    apiService: ApiService,
    isLoadingCategories: MutableState<Boolean>,
    channelId: Int,
    allCategories: MutableState<List<Category>>,
    loadChannelsForCategory: (String) -> Unit,
    selectedCategoryId: MutableState<String?>,
    channelsInCategory: MutableState<List<StreamItem>>,
    hasMoreChannels: MutableState<Boolean>,
) {
    // Set before the request; handleCategoriesResult clears it whether the request succeeds or
    // fails.
    isLoadingCategories.value = true
    apiService.getLiveCategories { result ->
        Handler(Looper.getMainLooper()).post {
            handleCategoriesResult(
                result,
                isLoadingCategories,
                channelId,
                allCategories,
                loadChannelsForCategory,
                apiService,
                selectedCategoryId,
                channelsInCategory,
                hasMoreChannels,
            )
        }
    }
}

/**
 * A response whose success is false leaves allCategories unchanged and nothing selected; only a
 * failed Result is logged.
 */
private fun handleCategoriesResult(
    result: Result<CategoriesResponse>,
    isLoadingCategories: MutableState<Boolean>,
    channelId: Int,
    allCategories: MutableState<List<Category>>,
    loadChannelsForCategory: (String) -> Unit,
    apiService: ApiService,
    selectedCategoryId: MutableState<String?>,
    channelsInCategory: MutableState<List<StreamItem>>,
    hasMoreChannels: MutableState<Boolean>,
) {
    isLoadingCategories.value = false
    result
        .getOrNull()
        ?.takeIf { it.success }
        ?.let { response ->
            allCategories.value = response.categories
            Log.d("LiveChannelPlayer", "v1.15.0: Loaded ${response.categories.size} categories")

            // With an empty list no search runs, so first() in the fallback is only reached on a
            // non-empty list.
            if (allCategories.value.isNotEmpty()) {
                // Search for channel in categories until found
                Log.d("LiveChannelPlayer", "v2.5.0: Searching for channel $channelId in categories...")

                // Shared by every call of the nested search; once true, the next call stops
                // without another request.
                var foundCategory = false

                // Each call removes one category and calls itself again from that request's
                // callback, so requests run one after another. For example, with categories A, B,
                // C and the channel in B, A is fetched and misses, B is fetched and matches, and C
                // is never requested.
                fun searchNextCategory(categoriesToSearch: MutableList<Category>) {
                    if (categoriesToSearch.isEmpty() || foundCategory) {
                        if (!foundCategory) {
                            // Fallback: use first category if channel not found
                            Log.w("LiveChannelPlayer", "v2.5.0: Channel not found, using first category")
                            selectedCategoryId.value = allCategories.value.first().category_id
                            loadChannelsForCategory(selectedCategoryId.value!!)
                        }
                        return
                    }

                    val category = categoriesToSearch.removeAt(0)
                    // Only page 1 is checked, so a channel past the first page does not count as
                    // found in that category.
                    apiService.getLiveChannels(page = 1, categoryId = category.category_id) { channelResult ->
                        Handler(Looper.getMainLooper()).post {
                            channelResult
                                .getOrNull()
                                ?.takeIf { it.success }
                                ?.let { channelsResponse ->
                                    if (channelsResponse.data.any { it.stream_id == channelId }) {
                                        foundCategory = true
                                        selectedCategoryId.value = category.category_id
                                        channelsInCategory.value = channelsResponse.data
                                        hasMoreChannels.value = channelsResponse.data.isNotEmpty()
                                        Log.d(
                                            "LiveChannelPlayer",
                                            "v2.5.0: Found channel in category ${category.category_name} (${channelsResponse.data.size} channels)",
                                        )
                                    } else {
                                        searchNextCategory(categoriesToSearch)
                                    }
                                } ?: run {
                                // A failed or unsuccessful channel request counts as a miss, and
                                // the search moves to the next category.
                                searchNextCategory(categoriesToSearch)
                            }
                        }
                    }
                }

                // The search works on a copy, so removing searched categories does not change
                // allCategories.
                searchNextCategory(allCategories.value.toMutableList())
            }
        }
    // Failures are only logged here; the loading flag was already cleared above.
    result.exceptionOrNull()?.let { e ->
        Log.e("LiveChannelPlayer", "Failed to load categories: ${e.message}")
    }
}
