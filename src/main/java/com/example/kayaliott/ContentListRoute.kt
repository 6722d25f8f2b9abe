/*
 * Shows the content list for one category and sends each tapped item to a destination. The
 * category and content type come from the back-stack arguments. The screen starts with the shared
 * category list, then swaps in the type-specific list once the request returns. Movies open a
 * movie route, series show a toast, and any other stream opens the live player.
 */
package com.example.kayaliott

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.ui.screens.ContentListScreenWithSwitcher
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@Composable
fun ContentListRoute(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    apiService: ApiService,
    navController: NavHostController,
    allCategories: MutableState<List<Category>>
) {
    // Missing arguments fall back to an empty string here and to 0 for the content type, which
    // selects live categories below.
    val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
    val categoryName = backStackEntry.arguments?.getString("categoryName")?.let {
        // If decoding throws, the raw argument is shown unchanged.
        try { URLDecoder.decode(it, StandardCharsets.UTF_8.toString()) } catch (e: Exception) { it }
    } ?: ""

    val contentType = backStackEntry.arguments?.getInt("contentType") ?: 0
    // Starts with the shared category list and is replaced once the type-specific list arrives
    val screenCategories = remember { mutableStateOf(allCategories.value) }

    // Keyed on the content type, so the request reruns only when the type changes.
    LaunchedEffect(contentType) {
        val load: (Result<CategoriesResponse>) -> Unit = { res ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                if (res.isSuccess && res.getOrThrow().success) {
                    screenCategories.value = res.getOrThrow().categories
                }
            }
        }
        when (contentType) {
            1 -> apiService.getMovieCategories(false, load)
            2 -> apiService.getSeriesCategories(false, load)
            else -> apiService.getLiveCategories(false, load)
        }
    }

    ContentListScreenWithSwitcher(
        categoryName, categoryId, screenCategories.value, contentType,
        onBackClick = { navController.popBackStack() },
        onItemClick = { item ->
            when (item.stream_type) {
                "movie" -> {
                    val iconUrl = if (item.stream_icon.isNullOrEmpty()) "none"
                                  else item.stream_icon.replace("/", "|")
                    val encodedIcon = URLEncoder.encode(iconUrl, "UTF-8")
                    val encodedCategoryId = URLEncoder.encode(item.category_id.takeIf { !it.isNullOrEmpty() } ?: "none", "UTF-8")
                    navController.navigate("movie/${item.stream_id}/$encodedIcon/$encodedCategoryId")
                }
                "series" -> {
                    Toast.makeText(navController.context,
                        "Series details coming soon: ${item.name}", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Encoding keeps spaces and reserved characters inside one route segment.
                    val encodedTitle = URLEncoder.encode(item.name, "UTF-8")
                    navController.navigate("livePlayer/${item.stream_id}/$encodedTitle")
                }
            }
        }
    )
}
