package com.example.kayaliott.ui.screens.movies

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.waitForText
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MultiLangMoviesTest {
    @Test
    fun categoryListsItsMoviesAndAMoviePlaysItsRewrittenUrl() = runComposeUiTest {
        showMovieRoutes("multilang_movies")
        waitForText("Ocean Between Us")
        onNodeWithText("Turkish Series Films (1)").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ocean Between Us").fetchSemanticsNodes().isEmpty() }
        waitForText("Istanbul Rain")
        onNodeWithText("3 audio", substring = true).assertDoesNotExist()
        onNodeWithText("2 audio", substring = true).assertExists()

        onNodeWithText("Istanbul Rain").performClick()
        val url = "http://127.0.0.1:18080/hls/movie/8003/demo/demo123/master.m3u8"
        waitForText("player 8003|$url|Istanbul Rain")
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    }
}
