/*
 * Shows a movie category browser as a navigation destination. It reads the category id and name
 * from the back-stack entry, loads the category list into remembered state once, and passes both
 * to SplitPanelBrowser with navigation callbacks. The mini-player state is a MutableState shared
 * with the caller: callbacks read it when they run, and closing the player goes through
 * GlobalPlayerManager.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.ui.components.MiniPlayerState
import com.example.kayaliott.ui.components.SplitPanelBrowser
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The class implements the composable (AnimatedContentScope, NavBackStackEntry) function type, so
 * an instance can be used directly as a route's content lambda.
 */
class MovieCategoriesDestination(
    private val apiService: ApiService,
    private val navController: NavHostController,
    private val miniPlayerState: MutableState<MiniPlayerState?>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument becomes an empty string, which is passed on as initialCategoryId.
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        
        // Falls back to the raw argument if it can't be URL-decoded
        val categoryName = backStackEntry.arguments?.getString("categoryName")?.let { raw ->
            try { URLDecoder.decode(raw, StandardCharsets.UTF_8.toString()) } catch (e: Exception) { raw }
        } ?: ""
        
        // Remembering the state keeps the loaded list across recompositions. Assigning a new list
        // to its value recomposes the browser.
        val categories = remember { mutableStateOf<List<Category>>(emptyList()) }

        // The Unit key makes this fetch run once while the destination stays composed. The
        // unified list holds the virtual categories (fresh_movies, megaott_*) this route is
        // entered with; a failure leaves the list empty.
        LaunchedEffect(Unit) {
            loadUnifiedMovieCategories(apiService, categories)
        }

        // The lambda is cached per navController but reads miniPlayerState.value each time it
        // runs, so it always sees the current player state.
        val onBack: () -> Unit = remember(navController) {
            {
                if (miniPlayerState.value != null) GlobalPlayerManager.closePlayer()
                navController.popBackStack()
            }
        }
        
        val onMovieClick: (StreamItem) -> Unit = remember(navController) {
            { stream: StreamItem ->
                val img = stream.stream_icon.let { if (it.isNullOrEmpty()) "none" else it }
                val cat = stream.category_id.let { if (it.isNullOrEmpty()) "none" else it }
                // URL-encoding keeps slashes and other reserved characters in the poster URL from
                // splitting the route into extra segments. A missing or empty icon or category
                // becomes "none", so no segment is ever empty.
                val encodedPoster = URLEncoder.encode(img, "UTF-8")
                val encodedCategoryId = URLEncoder.encode(cat, "UTF-8")
                navController.navigate("movie/${stream.stream_id}/$encodedPoster/$encodedCategoryId")
            }
        }
        
        val onPlayerClick: () -> Unit = remember(navController) {
            {
                // Does nothing when no mini player is showing.
                miniPlayerState.value?.let { state ->
                    val encodedTitle = URLEncoder.encode(state.title, "UTF-8")
                    // A null category id becomes "none", the same placeholder the movie route
                    // uses. Spaces in the title are encoded as "+".
                    val encodedCategoryId = URLEncoder.encode(state.categoryId ?: "none", "UTF-8")
                    navController.navigate("movie_player/${state.streamId}/$encodedTitle/$encodedCategoryId")
                }
            }
        }

        val onClosePlayer: () -> Unit = remember { { GlobalPlayerManager.closePlayer() } }
        val onMultiLang: () -> Unit = remember(navController) { { navController.navigate("multilang_movies") } }
        // The tab index is ignored, so every tab goes to home. Popping up to and including the
        // existing home entry keeps only one home entry on the stack.
        val onTab: (Int) -> Unit = remember(navController) { { _: Int -> navController.navigate("home") { popUpTo("home") { inclusive = true } } } }
        val onSearch: () -> Unit = remember(navController) { { navController.navigate("search") } }
        // popUpTo(0) with inclusive clears the whole back stack, so pressing back on the login
        // screen cannot return here.
        val onLogout: () -> Unit = remember(navController) { { navController.navigate("login") { popUpTo(0) { inclusive = true } } } }

        // Reading miniPlayerState.value here makes this destination recompose whenever the player
        // opens, closes or changes.
        SplitPanelBrowser(
            categories = categories.value,
            initialCategoryId = categoryId,
            initialCategoryName = categoryName,
            contentType = 1,
            onBack = onBack,
            onItemClick = onMovieClick,
            miniPlayerState = miniPlayerState.value,
            onMiniPlayerExpand = onPlayerClick,
            onMiniPlayerClose = onClosePlayer,
            onNavigateToMultiLang = onMultiLang,
            onNavigateToTab = onTab,
            onSearchClick = onSearch,
            onLogout = onLogout,
            selectedTab = 3
        )
    }
}
