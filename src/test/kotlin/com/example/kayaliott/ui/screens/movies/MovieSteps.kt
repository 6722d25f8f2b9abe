package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.kayaliott.MainActivity
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.waitForText

/** Starts MainActivity, signs demo in and opens the movie browser (route movie_browser/…) as home does: Movies tab, Browse All. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openMovieBrowser(): MainActivity {
    val activity = startSignedIn()
    onNodeWithContentDescription("Movies").performClick()
    waitForText("1 / 10")
    onNodeWithText("Browse All").performClick()
    waitForText("Sunrise Protocol")
    waitForText("Multi-Language Movies") // the categories, which come in apart from the movies
    return activity
}

/** A movie name as the browser's grid shows it (the preview beside the grid repeats the selected one). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.inGrid(name: String) = onNode(hasText(name) and hasAnyAncestor(hasScrollToIndexAction()))

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shownInGrid(name: String) =
    onAllNodes(hasText(name) and hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNodes().isNotEmpty()

/** In the browser: opens [category], previews [movie] and opens its detail through the preview's Play. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openMovieDetail(category: String, movie: String) {
    onNode(hasText(category) and hasClickAction()).performClick()
    waitUntil(timeoutMillis = 10_000) { shownInGrid(movie) }
    inGrid(movie).performClick()
    onNodeWithText("Play").performClick()
}
