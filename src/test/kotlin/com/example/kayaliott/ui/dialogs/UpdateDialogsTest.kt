/*
 * Renders MinorUpdateDialog and MajorUpdateDialog for the same UpdateInfo, switching between them
 * through a mutable state. Each button callback appends to a list, so the order of the calls can
 * be checked. The minor dialog must offer Later, which calls onDismiss. The mandatory copy must
 * drop Later and call only onUpdate.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.ui.theme.Kayali_OTTTheme
import com.example.kayaliott.utils.VersionCheckManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateDialogsTest {
    @Test
    fun minorUpdateCanBePutOffWhileMajorOffersOnlyUpdate() = runComposeUiTest {
        val update = VersionCheckManager.UpdateInfo(true, false, "1.20.0", "http://127.0.0.1:9191/downloads/KayaliOTT-v1.20.0.apk")
        val mandatory = mutableStateOf(false)
        val calls = mutableListOf<String>()
        setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                Kayali_OTTTheme {
                    if (mandatory.value) {
                        // copy keeps the version and URL and sets only isMandatory, so the two
                        // dialogs differ in that flag alone.
                        MajorUpdateDialog(update.copy(isMandatory = true), onUpdate = { calls += "major update" })
                    } else {
                        MinorUpdateDialog(update, onUpdate = { calls += "minor update" }, onDismiss = { calls += "later" })
                    }
                }
            }
        }
        onNodeWithText("Later").performClick()
        assertEquals(listOf("later"), calls)

        // Changing the state swaps the minor dialog for the major one within the same composition.
        mandatory.value = true
        onNodeWithText("Update Required").assertExists()
        onNodeWithText("Later").assertDoesNotExist()
        onNodeWithText("Update").performClick()
        // The list shows that each dialog's callback ran exactly once, in that order.
        assertEquals(listOf("later", "major update"), calls)
    }
}
