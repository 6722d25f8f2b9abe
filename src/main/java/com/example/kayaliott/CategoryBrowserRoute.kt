/*
 * Turns taps on the category browser screen into navigation routes, URL-encoding any free-text
 * names placed in path segments. A category tap navigates first and then, only if the shared
 * allCategories state is still empty, fetches the categories for that content type in the
 * background. The result is written back on the main thread. Stream items branch on stream_type to
 * a movie detail, a toast or the live player. Series taps split a provider prefix out of the
 * category id before building the series detail route.
 */
package com.example.kayaliott

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.GeoSeriesCategory
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.screens.CategoryBrowserScreen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Route: Unified category browser for Movies, Series, and Live TV.
 * Handles navigation to content browsing and search.
 */
internal class CategoryBrowserRoute(
    private val navController: NavHostController,
    private val apiService: ApiService,
    private val allCategories: MutableState<List<Category>>
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Every lambda below only builds a route string and calls navController, except logout,
        // which first calls apiService, and the category tap, which may also start a load.
        CategoryBrowserScreen(
            onCategoryClick = { category, contentType ->
                val encodedName = URLEncoder.encode(
                    category.category_name,
                    StandardCharsets.UTF_8.toString()
                )
                
                if (contentType == 1) { // VOD: Navigate to Card Grid
                    // The "multilang_movies" id goes to its own route with no id or name
                    // arguments. Every other VOD category carries both into movie_browser.
                    if (category.category_id == "multilang_movies") {
                        navController.navigate("multilang_movies")
                    } else {
                        navController.navigate("movie_browser/${category.category_id}/$encodedName")
                    }
                } else {
                    // Live/Series content
                    navController.navigate("content/${category.category_id}/$encodedName/$contentType")
                }

                // Load categories of the selected type in background if not loaded yet
                if (allCategories.value.isEmpty()) {
                    // Picks the loader from contentType: 0 is live, 1 is unified movies, 2 is
                    // series, and any other value falls back to live. Each branch only passes the
                    // result through to the supplied callback.
                    val loadFun: ((Result<CategoriesResponse>) -> Unit) -> Unit = when(contentType) {
                        0 -> { callback -> apiService.getLiveCategories(false) { result: Result<CategoriesResponse> -> callback(result) } }
                        1 -> { callback -> apiService.getUnifiedMovieCategories(false) { result: Result<CategoriesResponse> -> callback(result) } }
                        2 -> { callback -> apiService.getSeriesCategories(false) { result: Result<CategoriesResponse> -> callback(result) } }
                        else -> { callback -> apiService.getLiveCategories(false) { result: Result<CategoriesResponse> -> callback(result) } } // Fallback
                    }

                    // The state write is posted to the main looper, so it runs on the main thread
                    // whichever thread the callback arrives on. A failed result or a response with
                    // success false leaves allCategories empty, so the next tap tries again.
                    loadFun { result ->
                        Handler(Looper.getMainLooper()).post {
                            if (result.isSuccess) {
                                // isSuccess was checked on the line above, so getOrNull returns
                                // the response here rather than null.
                                val response = result.getOrNull()!!
                                if (response.success) {
                                    allCategories.value = response.categories
                                }
                            }
                        }
                    }
                }
            },
            onLogout = {
                apiService.logout()
                navController.navigate("login") {
                    // Removes "home" and everything above it from the back stack, so pressing back
                    // on login does not return to the signed-in screens.
                    popUpTo("home") { inclusive = true }
                }
            },
            onSearchClick = {
                navController.navigate("search")
            },
            onItemClick = { item: StreamItem ->
                // Determine if it's Movie, Series, or Live based on stream_type
                if (item.stream_type == "movie") {
                    // Poster path with "/" replaced by "|", or "none"
                    val posterValue = (item.stream_icon?.takeIf { it.isNotEmpty() } ?: "none").replace("/", "|")
                    // After the slash swap, a poster "a/b.jpg" becomes "a|b.jpg" and encodes to
                    // "a%7Cb.jpg", which fits in one route segment. A null or empty icon becomes
                    // "none".
                    val encodedData = URLEncoder.encode(posterValue, "UTF-8")
                    // A null or empty category id is sent as the literal "none", so the movie
                    // route always has all three segments.
                    val encodedCategoryId = URLEncoder.encode((item.category_id?.takeIf { it.isNotEmpty() } ?: "none"), "UTF-8")
                    navController.navigate("movie/${item.stream_id}/${encodedData}/${encodedCategoryId}")
                } else if (item.stream_type == "series") {
                    // Series-typed stream items show a short toast and do not navigate.
                    Toast.makeText(
                        navController.context,
                        "Series details coming soon: ${item.name}",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Live TV - Open Player directly
                    val encodedTitle = URLEncoder.encode(item.name, "UTF-8")
                    // Any stream_type other than "movie" or "series", including null, is treated
                    // as live and opens the player.
                    navController.navigate("livePlayer/${item.stream_id}/$encodedTitle")
                }
            },
            onSeriesClick = { series: GeoSeries ->
                // Parse category_id - could be "cpe:123" or just "123"
                val categoryIdStr = series.category_id ?: "cpe:0"
                val (providerCode, categoryId) = if (categoryIdStr.contains(":")) {
                    // With limit 2, only the first colon splits the string: "cpe:12:3" gives
                    // provider "cpe" and id "12:3". A null category_id becomes "cpe:0", which
                    // gives "cpe" and "0".
                    val parts = categoryIdStr.split(":", limit = 2)
                    parts[0] to parts[1]
                } else {
                    // Default to the "cpe" provider if no provider prefix
                    "cpe" to categoryIdStr
                }
                val encodedName = URLEncoder.encode(series.name, "UTF-8")
                navController.navigate("series_detail/$providerCode/$categoryId/${series.id}/$encodedName")
            },
            onGeoSeriesCategoryClick = { category: GeoSeriesCategory ->
                val encodedName = URLEncoder.encode(category.display_name ?: category.category_name, "UTF-8")
                navController.navigate("geo_series_category/${category.provider_code}/${category.category_id}/$encodedName")
            },
            onSeriesTabClick = {
                navController.navigate("geo_series_categories")
            },
            onAnalyticsClick = {
                navController.navigate("analytics")
            },
            onBrowseMovies = {
                navController.navigate("movie_browser/fresh_movies/Fresh%20Movies")
            },
            onLiveChannelFullscreen = { channelId, channelName ->
                val encodedName = URLEncoder.encode(channelName, StandardCharsets.UTF_8.toString())
                navController.navigate("livePlayer/$channelId/$encodedName")
            }
        )
    }
}
