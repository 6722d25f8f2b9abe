package com.example.kayaliott.ui.screens.home

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.kayaliott.AppHost
import com.example.kayaliott.MainActivity
import com.example.kayaliott.logIn
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.show
import com.example.kayaliott.startSignedIn
import com.example.kayaliott.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeTest {
    private fun ComposeUiTest.tab(label: String) = onNodeWithContentDescription(label).performClick()

    @Test
    fun eachTabShowsItsContent() = runComposeUiTest {
        val activity = AppHost.launch().get()
        // Favorites are stored before show and logIn, so the Favorites tab has them to list.
        FavoritesManager.getInstance(activity).addLiveChannel(StreamItem(1002, "World News 24", "live"))
        FavoritesManager.getInstance(activity).addMovie(5202, "Letters from Beirut", null)
        show(activity)
        logIn()
        // Waiting for this text makes sure login has finished before any tab is clicked.
        waitForText("30 days")

        tab("Favorites")
        waitForText("World News 24")
        onNodeWithText("Letters from Beirut").assertExists()

        tab("Live TV")
        waitForText("Business Today")
        onNodeWithText("Sports").performClick()
        waitForText("Sport Arena 1")

        tab("Movies")
        waitForText("1 / 10")

        tab("Network")
        onNodeWithText("Run Speed Test").performClick()
        // The speed test gets a longer timeout than the default before its Mbps result is
        // expected.
        waitForText("Mbps", timeoutMillis = 20_000)

        tab("About")
        waitForText("(this device)")
        onNodeWithText("Premium HD").assertExists()

        tab("Updates")
        onNodeWithText("Check Now").performClick()
        waitForText("An update is available")
        onNodeWithText("Download 1.20.0").assertExists()
    }

    @Test
    fun quickSearchFindsALiveChannelAndAMovieAndOpensTheChannel() = runComposeUiTest {
        startSignedIn()
        tab("Search")
        onNodeWithText("Search Welcome").performTextInput("desert")
        waitForText("Desert Storm Rising")
        onNodeWithText("Desert Kings").assertExists()
        tab("Live TV")
        onNodeWithText("Search Live TV").performTextInput("news")
        waitForText("World News 24")
        // Switching tabs clears the earlier search, so its movie result must be gone.
        onNodeWithText("Desert Storm Rising").assertDoesNotExist()
        // [0] picks the first of the nodes with this title; opening the channel is expected to
        // lead to server selection.
        onAllNodesWithText("World News 24")[0].performClick()
        waitForText("Select Server")
    }

    @Test
    fun logoutReturnsToLoginAndTheNextStartBeginsThere() = runComposeUiTest {
        val first = AppHost.launch().get()
        var shown by mutableStateOf<MainActivity>(first)
        setContent { key(shown) { shown.composeContent!!() } }
        logIn()
        // BACK on the home screen asks to exit; Cancel keeps the app open so logout can be tested
        // next.
        AppHost.onMainThread { first.onBackPressed() }
        waitForText("Are you sure you want to exit?")
        onNodeWithText("Cancel").performClick()
        tab("Logout")
        waitForText("Sign in to continue")
        // A fresh launch must also start at login, which shows the logout was saved and not only
        // navigated.
        shown = AppHost.launch().get()
        waitForText("Sign in to continue")
        onNodeWithText("Welcome, demo").assertDoesNotExist()
    }

    @Test
    fun shortsFeedMovesBothWaysLoadsTheNextPageAndSharesTheShortAsAFile() = runComposeUiTest {
        val activity = startSignedIn()
        tab("Movies")
        waitForText("1 / 10")
        onNodeWithText("Next").performClick()
        waitForText("2 / 10")
        onNodeWithText("Previous").performClick()
        waitForText("1 / 10")
        // Previous from the first short wraps around to the last one, 10 of 10.
        onNodeWithText("Previous").performClick()
        waitForText("10 / 10")
        // Next from the last of 10 loads another page: the total grows to 15 while the position
        // stays at item 10.
        onNodeWithText("Next").performClick()
        waitForText("10 / 15")
        onNodeWithText("Next").performClick()
        waitForText("11 / 15")

        onNodeWithText("Share").performClick()
        // The share starts its activity asynchronously, so the shadow is polled for the next
        // started intent.
        waitUntil(timeoutMillis = 10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent is a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Only the URI's directory part is compared here; the file itself is checked through the
        // cache on the next line.
        assertEquals("content://com.example.kayaliott.provider/shared_videos/", uri.toString().substringBeforeLast('/') + "/")
        // The last path segment names a non-empty file in the cache directory, so the short was
        // written out before it was shared.
        assertTrue(File(activity.cacheDir, uri.lastPathSegment!!).length() > 0)
    }
}
