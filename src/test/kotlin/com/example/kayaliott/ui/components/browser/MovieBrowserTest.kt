package com.example.kayaliott.ui.components.browser

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.common.Player
import com.example.kayaliott.AppHost
import com.example.kayaliott.stubs.server.BackendStandIn
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.ui.screens.movies.inGrid
import com.example.kayaliott.ui.screens.movies.openMovieBrowser
import com.example.kayaliott.ui.screens.movies.openMovieDetail
import com.example.kayaliott.ui.screens.movies.shownInGrid
import com.example.kayaliott.ui.screens.players.readyPlayer
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.util.concurrent.CountDownLatch

/** The movie browser (route movie_browser/…) as home opens it: Movies tab, Browse All. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class MovieBrowserTest {
    @Test
    fun categoryListsItsMoviesPagesOnScrollAndAnotherCategoryReplacesIt() = runComposeUiTest {
        openMovieBrowser()
        onNodeWithText("Action").performClick()
        // The first page arrives asynchronously, so the grid is polled; Sunrise Protocol must then
        // be absent, showing the grid holds only this category.
        waitUntil(timeoutMillis = 10_000) { shownInGrid("Desert Storm Rising") }
        inGrid("Sunrise Protocol").assertDoesNotExist()
        // Category 10 has 33 movies, 30 a page: the end of the first page asks for the second
        val grid = onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Action Movie", substring = true)))
        // Index 29 is the last item of the first 30-item page, and reaching it should trigger the
        // request for page 2.
        grid.performScrollToIndex(29)
        // Scrolling to index 32, the 33rd movie, fails until page 2 has been appended, so it is
        // retried until it succeeds.
        waitUntil(timeoutMillis = 10_000) { runCatching { grid.performScrollToIndex(32) }.isSuccess }
        inGrid("Action Movie 30").assertExists()

        onNodeWithText("Drama").performClick()
        waitUntil(timeoutMillis = 10_000) { shownInGrid("The Olive Garden") }
        inGrid("Silent Streets").assertExists()
        // Choosing another category replaces the list rather than appending to it, so no Action
        // movie may remain.
        assertFalse(shownInGrid("Desert Storm Rising"))
    }

    @Test
    fun aCategoryLeftBeforeItsFirstPageCameKeepsOutOfTheNextOnesGrid() = runComposeUiTest {
        openMovieBrowser()
        val actionPage = CountDownLatch(1)
        // The key is the query of Action's first page (page 1, limit 30, category 10), so only
        // that response waits for the latch.
        BackendStandIn.held["page=1&limit=30&category_id=10&"] = actionPage
        onNodeWithText("Action").performClick()
        // Drama is picked while Action's first page is still held, so Action's response can only
        // arrive after Drama's.
        onNodeWithText("Drama").performClick()
        waitUntil(timeoutMillis = 10_000) { shownInGrid("The Olive Garden") }
        // Releasing the latch lets the stale Action page complete; the sleep and waitForIdle give
        // it time to reach the UI if it were going to.
        actionPage.countDown()
        Thread.sleep(1_000)
        waitForIdle()
        // The late page must be dropped, leaving the Drama grid in place.
        assertFalse(shownInGrid("Desert Storm Rising"))
        inGrid("The Olive Garden").assertExists()
    }

    @Test
    fun searchFiltersTheListAndAPosterOpensItsDetail() = runComposeUiTest {
        openMovieBrowser()
        onNodeWithText("Drama").performClick()
        waitUntil(timeoutMillis = 10_000) { shownInGrid("Letters from Beirut") }
        // The top bar's search (the rail beside it has one too)
        onAllNodesWithContentDescription("Search").onLast().performClick()
        onNodeWithText("Search movies...").assertExists()
        // The text is typed in lowercase, and the grid must still narrow to Letters from Beirut,
        // so the match ignores case.
        onNode(hasSetTextAction()).performTextInput("beirut")
        // The filter is waited for rather than checked at once, because it may apply after a
        // delay.
        waitUntil(timeoutMillis = 5_000) { !shownInGrid("The Olive Garden") }
        inGrid("Silent Streets").assertDoesNotExist()

        // A tap previews the movie beside the grid; Play there opens its detail
        inGrid("Letters from Beirut").performClick()
        onNodeWithText("Play").performClick()
        // The synopsis confirms that the detail screen for this particular movie opened.
        waitForText("A box of old letters reunites two strangers.")
    }

    @Test
    fun backFromAPlayingMovieShowsTheBarExpandGoesOnAtItsPositionAndCloseStopsIt() = runComposeUiTest {
        val activity = openMovieBrowser()
        // The activity's back handling is run on the main thread, since the test body runs on
        // another thread.
        fun back() = AppHost.onMainThread { @Suppress("DEPRECATION") activity.onBackPressed() }
        // The bar is recognised by its Expand button; fetchSemanticsNodes returns an empty list
        // instead of failing when there is none.
        fun barShown() = onAllNodesWithContentDescription("Expand").fetchSemanticsNodes().isNotEmpty()
        openMovieDetail("Drama", "Letters from Beirut")
        waitForText("A box of old letters reunites two strangers.")
        onNodeWithText("Play").performClick()
        waitUntil(timeoutMillis = 15_000) { readyPlayer != null }
        // Kept so the test can later check that the bar holds this same instance rather than a new
        // one.
        val player = readyPlayer!!

        // BACK to the detail, then to the browser: the movie plays on in the bar
        back()
        back()
        waitUntil(timeoutMillis = 5_000) { barShown() }
        assertSame(player, GlobalPlayerManager.player)
        // The position is read when the bar appears, and playback must then move on by more than a
        // second to show it keeps playing.
        val minimizedAt = GlobalPlayerManager.expandPlayer()!!.currentPosition
        waitUntil(timeoutMillis = 5_000) { player.currentPosition > minimizedAt + 1_000 }

        // Paused from the bar, then expanded: the movie player goes on where the bar stood
        onNodeWithText("\u23F8").performClick()
        waitUntil(timeoutMillis = 5_000) { !player.isPlaying }
        // The position after pausing is the reference: the expanded player must resume within 5
        // seconds after it.
        val position = player.currentPosition
        onNodeWithContentDescription("Expand").performClick()
        // Expanding brings up a different player instance, so the test waits for a ready player
        // that is not the bar's.
        waitUntil(timeoutMillis = 15_000) { readyPlayer?.let { it !== player } == true }
        assertTrue(readyPlayer!!.currentPosition in position until position + 5_000)
        // Once the new player has taken over, the old one must be stopped, which leaves it idle.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertFalse(barShown())

        // BACK minimizes the new player; close stops it and hides the bar
        back()
        waitUntil(timeoutMillis = 5_000) { barShown() }
        val minimized = GlobalPlayerManager.player!!
        onNodeWithContentDescription("Close").performClick()
        waitUntil(timeoutMillis = 5_000) { !barShown() }
        // Close must clear GlobalPlayerManager's player and also stop the instance it held.
        assertNull(GlobalPlayerManager.player)
        assertEquals(Player.STATE_IDLE, minimized.playbackState)
    }
}
