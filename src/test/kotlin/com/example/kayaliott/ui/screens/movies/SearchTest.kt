/*
 * Types into Full Search and checks three behaviours. First, results come grouped as Live TV,
 * Movies and Series, with counts in their headings. Second, a single letter gives only a prompt
 * and no groups. Third, extending the query to "arbor" finds Iron Harbor, whose detail opens on a
 * click.
 */
package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class SearchTest {
    @Test
    fun groupsLiveMoviesAndSeriesSkipsOneLetterAndOpensTheMovie() = runComposeUiTest {
        startSignedIn()
        onNodeWithContentDescription("Search").performClick()
        onNodeWithText("Full Search").performClick()
        onNodeWithText("Search").performTextInput("ar")
        // Waiting on one group heading lets the remaining headings and rows be asserted at once.
        waitForText("Series (1)")
        onNodeWithText("Live TV (36)").assertExists()
        onNodeWithText("Sport Arena 1").assertExists()
        onNodeWithText("Movies (2)").assertExists()
        onNodeWithText("Iron Harbor").assertExists()
        onNodeWithText("Wild Arabia").assertExists()

        // performTextInput appends, so the field is cleared first to leave just "a".
        onNodeWithText("Search").performTextClearance()
        onNodeWithText("Search").performTextInput("a")
        waitForText("Type at least 2 characters")
        // The sleep gives any search request time to answer, so the empty check below is not
        // passing only because results are late.
        Thread.sleep(1000)
        waitForIdle()
        // Every group heading contains "(", so finding no such node means no group is shown.
        assertTrue(onAllNodesWithText("(", substring = true).fetchSemanticsNodes().isEmpty())

        // Appending to "a" makes the query "arbor".
        onNodeWithText("Search").performTextInput("rbor")
        waitForText("Iron Harbor")
        onNodeWithText("Iron Harbor").performClick()
        // The description text shows the movie's detail opened.
        waitForText("Dock workers defend their harbor from a criminal syndicate.")
    }
}
