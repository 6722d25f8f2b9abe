package com.example.kayaliott.ui.components.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.MovieCategoriesDestination
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.api.awaitCallback
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.ui.components.MiniPlayerState
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * The movie browser route as KayaliOTTApp registers it, after a real login, beside stand-in
 * destinations for the routes it opens (the detail and the movie player belong to other screens).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MovieBrowserTest {
    private val miniPlayerState = mutableStateOf<MiniPlayerState?>(null)
    private lateinit var navController: NavHostController
    private lateinit var api: ApiService

    private fun ComposeUiTest.openBrowser(route: String): MainActivity {
        val activity = AppHost.launch().get()
        api = ApiService(activity)
        awaitCallback { cb -> api.login("demo", "demo123", cb) }.getOrThrow()
        GlobalPlayerManager.setStateChangeListener { miniPlayerState.value = it }
        setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalConfiguration provides activity.resources.configuration) {
                navController = rememberNavController()
                NavHost(navController, route) {
                    composable(
                        route = "movie_browser/{categoryId}/{categoryName}",
                        arguments = listOf(navArgument("categoryId") { type = NavType.StringType }, navArgument("categoryName") { type = NavType.StringType })
                    ) { MovieCategoriesDestination(api, navController, miniPlayerState)(this, it) }
                    composable(
                        route = "movie/{streamId}/{originalPoster}/{categoryId}",
                        arguments = listOf(navArgument("streamId") { type = NavType.IntType })
                    ) { Text("Detail of ${it.arguments?.getInt("streamId")} in ${it.arguments?.getString("categoryId")}") }
                    composable(
                        route = "movie_player/{movieId}/{movieTitle}/{categoryId}",
                        arguments = listOf(navArgument("movieId") { type = NavType.IntType })
                    ) {
                        val resumeAt = GlobalPlayerManager.expandPlayer()?.currentPosition
                        Text("Playing ${it.arguments?.getInt("movieId")} from $resumeAt ms")
                    }
                }
            }
        }
        return activity
    }

    /** A movie name as the grid shows it (the preview above the grid repeats the selected one). */
    private fun ComposeUiTest.inGrid(name: String) = onNode(hasText(name) and hasAnyAncestor(hasScrollToIndexAction()))

    private fun ComposeUiTest.shownInGrid(name: String) =
        onAllNodes(hasText(name) and hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun categoryListsItsMoviesPagesOnScrollAndAnotherCategoryReplacesIt() = runComposeUiTest {
        openBrowser("movie_browser/10/Action")
        waitForText("Desert Storm Rising")
        inGrid("Night Pursuit").assertExists()
        // Category 10 has 33 movies, 30 a page: the end of the first page asks for the second
        val grid = onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Action Movie", substring = true)))
        grid.performScrollToIndex(29)
        waitUntil(timeoutMillis = 10_000) { runCatching { grid.performScrollToIndex(32) }.isSuccess }
        inGrid("Action Movie 30").assertExists()

        onNodeWithText("Drama").performClick()
        waitForText("The Olive Garden")
        inGrid("Desert Storm Rising").assertDoesNotExist()
        inGrid("Silent Streets").assertExists()
    }

    @Test
    fun searchFiltersTheListAndAPosterOpensItsDetail() = runComposeUiTest {
        openBrowser("movie_browser/11/Drama")
        waitForText("Letters from Beirut")
        onNodeWithContentDescription("Search").performClick()
        onNode(hasSetTextAction()).performTextInput("beirut")
        waitUntil(timeoutMillis = 5_000) { !shownInGrid("The Olive Garden") }
        inGrid("Silent Streets").assertDoesNotExist()

        // On a narrow screen the first tap previews the movie, the second opens it
        inGrid("Letters from Beirut").performClick()
        inGrid("Letters from Beirut").performClick()
        waitForText("Detail of 5202 in 11")
    }

    @Test
    fun minimizedMovieShowsTheBarExpandsAtItsPositionAndCloses() = runComposeUiTest {
        val activity = openBrowser("movie_browser/10/Action")
        waitForText("Desert Storm Rising")
        // What the movie player hands over when the user minimizes it: its playing player and the movie
        val url = api.getMovieStreamUrl(5203, "mp4")
        val player = AppHost.onMainThread {
            ExoPlayer.Builder(activity).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                seekTo(42_000)
                prepare()
                play()
            }
        }
        waitUntil(timeoutMillis = 10_000) { player.isPlaying }
        AppHost.onMainThread {
            GlobalPlayerManager.player = player
            GlobalPlayerManager.minimizePlayer(MiniPlayerState(5203, "Silent Streets", null, url, "11", "Drama", player.currentPosition))
        }
        waitForText("Silent Streets")

        // Paused from the bar, then expanded: the player route is asked for where it stands now
        onNodeWithText("\u23F8").performClick()
        waitUntil(timeoutMillis = 5_000) { !player.isPlaying }
        onNodeWithContentDescription("Play").assertExists()
        val position = player.currentPosition
        onNodeWithContentDescription("Expand").performClick()
        waitForText("Playing 5203 from $position ms")
        AppHost.onMainThread { navController.popBackStack() }
        waitForText("Silent Streets")

        onNodeWithContentDescription("Close").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Silent Streets").fetchSemanticsNodes().isEmpty() }
        assertNull(GlobalPlayerManager.player)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
