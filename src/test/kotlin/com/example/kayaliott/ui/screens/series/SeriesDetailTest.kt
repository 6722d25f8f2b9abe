package com.example.kayaliott.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SeriesDetailTest {
    @Test
    fun secondSeasonListsItsEpisodesAndAnEpisodeOpensTheSeriesPlayer() = runComposeUiTest {
        showRoutes(signedInActivity(), "series_detail/cpe/101/7001/Desert+Kings")
        waitForExact("2 seasons · 6 episodes")
        onNodeWithText("Desert Kings S1E1").assertExists()

        onNodeWithText("Season 2").performClick()
        waitForExact("Desert Kings S2E3")
        onNodeWithText("Desert Kings S1E1").assertDoesNotExist()

        onNodeWithText("Desert Kings S2E3").performClick()
        waitForExact("Series player 7001203")
    }
}
