package com.example.kayaliott

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.api.awaitCallback
import com.example.kayaliott.models.LoginResponse
import com.example.kayaliott.stubs.server.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Starts the app as the README's start does: the backend stand-in on this machine, MainActivity under Robolectric. */
object AppHost {
    fun launch(): ActivityController<MainActivity> {
        backendOnThisMachine()
        // The Compose host's thread stands for the UI thread, which has a looper on Android (toasts need one).
        if (Looper.myLooper() == null) Looper.prepare()
        oneUiThread
        return onMainThread { Robolectric.buildActivity(MainActivity::class.java).setup() }
    }

    /**
     * On Android the main looper's thread is the UI thread that composes and lays out. Here Compose runs on AWT's event
     * thread and the main looper on its own, so a state that a main-looper message writes while AWT lays out can be
     * missed (a LazyRow kept its old items). The two take turns, as one thread would.
     */
    private val oneUiThread by lazy {
        val turn = ReentrantLock()
        Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
            override fun dispatchEvent(event: AWTEvent) = turn.withLock { super.dispatchEvent(event) }
        })
        Looper.setObserver(object : Looper.Observer {
            override fun messageDispatchStarting(): Any? =
                (Looper.myLooper() === Looper.getMainLooper()).also { if (it) turn.lock() }
            override fun messageDispatched(token: Any?, msg: Message) { if (token == true) turn.unlock() }
            override fun dispatchingThrewException(token: Any?, msg: Message, exception: Exception) = messageDispatched(token, msg)
        })
    }

    private fun backendOnThisMachine() {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.start()
    }

    /** The backend stand-in on this machine, freshly reset, and the demo user signed in through ApiService. */
    fun signIn(context: Context) {
        BackendStandIn.reset()
        backendOnThisMachine()
        awaitCallback<Result<LoginResponse>> { ApiService(context).login("demo", "demo123", it) }.getOrThrow()
    }

    /** Runs [block] on the main looper's thread (its own thread in INSTRUMENTATION_TEST looper mode) and waits. */
    fun <T> onMainThread(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val result = FutureTask(block)
        Handler(Looper.getMainLooper()).post(result)
        return result.get(30, TimeUnit.SECONDS)
    }
}

/** Shows the activity's Compose content in the desktop test host. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.show(activity: MainActivity) = setContent { activity.composeContent!!() }

/** Starts MainActivity, shows it and signs demo in on its login screen. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startSignedIn(): MainActivity = AppHost.launch().get().also { show(it); logIn() }

/** Signs demo in on MainActivity's login screen and waits for home. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.logIn() {
    onNodeWithText("Username").performTextInput("demo")
    onNodeWithText("Password").performTextInput("demo123")
    onNodeWithText("Login").performClick()
    waitForText("Welcome, demo")
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis = timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
