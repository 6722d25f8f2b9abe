package com.example.kayaliott.ui.screens.players

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import com.example.kayaliott.MainActivity
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.waitForText

/** The player of the screen on show, once it is ready to play. */
internal val readyPlayer: Player?
    get() = MainActivity.currentPlayerView?.player?.takeIf { it.playbackState == Player.STATE_READY }

/** Reports [type] through the player's report button ([button]) and waits for the result dialog's [answer]. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.report(button: String, type: ReportType, answer: String) {
    onNodeWithContentDescription(button).performClick()
    onNodeWithText(type.label).performClick()
    onNodeWithText("Submit").performClick()
    waitForText(answer)
}
