package com.example.kayaliott.ui.components.browser

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.ui.components.QuickSeriesNavigatorPanel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class QuickSeriesNavigatorPanelTest {
    @Test
    fun rowsShowTheirCountsAndHandTheirChoiceBack() = runComposeUiTest {
        val picked = mutableListOf<Any>()
        val series = GeoSeries(7001, 7001, "Desert Tales", "101", null, null, null, 2020, null, 7.5, null, "cpe", 2, 6, null)
        val episodes = (1..3).map { GeoEpisode("70012%02d".format(it), 2, it, "Chapter $it", 1500, null) }
        setContent {
            QuickSeriesNavigatorPanel(
                categories = listOf(SeriesCategory("101", "Drama Series", "cpe", 3)),
                currentCategoryId = "101",
                selectedCategoryId = null,
                seriesInCategory = listOf(series),
                selectedSeriesId = 7001,
                currentSeriesId = 7001,
                currentEpisodeId = "7001201",
                episodesBySeason = mapOf(2 to episodes, 1 to episodes.take(1)),
                selectedSeasonNumber = 2,
                isLoadingSeriesList = false,
                isLoadingEpisodes = false,
                onCategorySelected = { picked += it },
                onSeriesSelected = { picked += it },
                onSeasonSelected = { picked += it },
                onEpisodeSelected = { picked += it.episode_id },
                isLocked = false,
                onLockToggle = {}
            )
        }
        onNodeWithText("3 series").assertExists()
        onNodeWithText("2 seasons").assertExists()
        onNodeWithText("1 eps").assertExists()
        // The playing episode is marked
        onNodeWithText("Chapter 1", substring = true).assertTextContains("▶").assertTextContains("25min")

        onNodeWithText("Drama Series").performClick()
        onNodeWithText("Desert Tales").performClick()
        onNodeWithText("S1").performClick()
        onNodeWithText("Chapter 3").performClick()
        assertEquals(listOf<Any>("101", 7001, 1, "7001203"), picked)
    }
}
