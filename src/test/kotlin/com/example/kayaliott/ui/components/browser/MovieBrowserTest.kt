package com.example.kayaliott.ui.components.browser

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.show
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.ui.components.MiniPlayerState
import com.example.kayaliott.ui.screens.movies.logIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The movie browser (route movie_browser/…) as home opens it: Movies tab, Browse All. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class MovieBrowserTest {
    private fun ComposeUiTest.openBrowser(): MainActivity {
        val activity = AppHost.launch().get()
        show(activity)
        logIn()
        onNodeWithContentDescription("Movies").performClick()
        waitForText("1 / 10")
        onNodeWithText("Browse All").performClick()
        waitForText("Sunrise Protocol")
        return activity
    }

    /** A movie name as the grid shows it (the preview beside the grid repeats the selected one). */
    private fun ComposeUiTest.inGrid(name: String) = onNode(hasText(name) and hasAnyAncestor(hasScrollToIndexAction()))

    private fun ComposeUiTest.shownInGrid(name: String) =
        onAllNodes(hasText(name) and hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun categoryListsItsMoviesPagesOnScrollAndAnotherCategoryReplacesIt() = runComposeUiTest {
        openBrowser()
        onNodeWithText("Action").performClick()
        waitUntil(timeoutMillis = 10_000) { shownInGrid("Desert Storm Rising") }
        inGrid("Sunrise Protocol").assertDoesNotExist()
        // Category 10 has 33 movies, 30 a page: the end of the first page asks for the second
        val grid = onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Action Movie", substring = true)))
        grid.performScrollToIndex(29)
        waitUntil(timeoutMillis = 10_000) { runCatching { grid.performScrollToIndex(32) }.isSuccess }
        inGrid("Action Movie 30").assertExists()

        onNodeWithText("Drama").performClick()
        waitUntil(timeoutMillis = 10_000) { shownInGrid("The Olive Garden") }
        inGrid("Silent Streets").assertExists()
        assertFalse(shownInGrid("Desert Storm Rising"))
    }

    @Test
    fun searchFiltersTheListAndAPosterOpensItsDetail() = runComposeUiTest {
        openBrowser()
        onNodeWithText("Drama").performClick()
        waitUntil(timeoutMillis = 10_000) { shownInGrid("Letters from Beirut") }
        // The top bar's search (the rail beside it has one too)
        onAllNodesWithContentDescription("Search").onLast().performClick()
        onNodeWithText("Search movies...").assertExists()
        onNode(hasSetTextAction()).performTextInput("beirut")
        waitUntil(timeoutMillis = 5_000) { !shownInGrid("The Olive Garden") }
        inGrid("Silent Streets").assertDoesNotExist()

        // A tap previews the movie beside the grid; Play there opens its detail
        inGrid("Letters from Beirut").performClick()
        onNodeWithText("Play").performClick()
        waitForText("A box of old letters reunites two strangers.")
    }

    @Test
    fun minimizedMovieShowsTheBarExpandsToThePlayerAtItsPositionAndCloses() = runComposeUiTest {
        val activity = openBrowser()
        // What the movie player hands over when the user minimizes it: its playing player and the movie
        val url = ApiService(activity).getMovieStreamUrl(5203, "mp4")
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

        // Paused from the bar, then expanded: the movie player opens, handed the position it stands at
        onNodeWithText("\u23F8").performClick()
        waitUntil(timeoutMillis = 5_000) { !player.isPlaying }
        val position = player.currentPosition
        onNodeWithContentDescription("Expand").performClick()
        waitUntil(timeoutMillis = 15_000) {
            MainActivity.currentPlayerView?.player?.let { it !== player && it.playbackState == Player.STATE_READY } == true
        }
        assertEquals(position, GlobalPlayerManager.expandPlayer()?.currentPosition)
        AppHost.onMainThread { @Suppress("DEPRECATION") activity.onBackPressed() }
        waitForText("Silent Streets")

        onNodeWithContentDescription("Close").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Silent Streets").fetchSemanticsNodes().isEmpty() }
        assertNull(GlobalPlayerManager.player)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
