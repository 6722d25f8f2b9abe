package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MoviePlayTest {
    @Test
    fun freshMovieShowsItsDetailsAndPosterAndBothKindsOfMoviePlay() = runComposeUiTest {
        val navController = showMovieRoutes("movie/9001/none/fresh_movies")
        waitForText("Sunrise Protocol")
        onNodeWithText("A satellite engineer receives a message from the future.").assertExists()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Poster").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Play Now").performClick()
        waitForText("movie_player 9001|Sunrise Protocol|fresh_movies")

        runOnIdle { navController.navigate("movie/5001/none/10") }
        waitForText("Desert Storm Rising")
        onNodeWithText("Play").performClick()
        waitForText("movie_player 5001|Desert Storm Rising|10")
    }
}
