/*
 * Routes TV-remote key releases, when they match a handled key, either to the player held in the
 * companion's currentPlayerView or to single-slot callbacks that screens assign in the companion
 * object. When the user leaves the app mid-playback, it enters picture-in-picture. onCreate starts
 * DebugLogger and composes KayaliOTTApp, which builds the navigation graph and chooses login or
 * home as the start screen. KayaliOTTApp also launches one-time startup jobs: route and server
 * setup, the mini-player listener, token validation and an update check. The update dialogs that
 * check can open call downloadApk, which queues the APK with the system DownloadManager.
 */
package com.example.kayaliott

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.media3.ui.PlayerView
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.AppStartupRouteTester
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.Category
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.ui.components.MiniPlayerState
import com.example.kayaliott.ui.dialogs.MajorUpdateDialog
import com.example.kayaliott.ui.dialogs.MinorUpdateDialog
import com.example.kayaliott.ui.theme.Kayali_OTTTheme
import com.example.kayaliott.util.DebugLogger
import com.example.kayaliott.utils.VersionCheckManager

class MainActivity : ComponentActivity() {
    /**
     * Process-wide hooks shared by the activity and the composable screens. Each slot holds at
     * most one handler, so whichever screen assigned it last receives the key. A null slot means
     * nobody is listening. For most keys below, a null slot still consumes the key.
     */
    companion object {
        // Expose PlayerView for remote control seek
        var currentPlayerView: PlayerView? = null
        
        // Callback for the MENU key
        var onMenuButtonPressed: (() -> Unit)? = null
        
        // Expose callback to show player controls (for remote navigation)
        var onShowControlsRequested: (() -> Unit)? = null
        
        // Color button callbacks
        var onRedButtonPressed: (() -> Unit)? = null        // Lock screen
        var onGreenButtonPressed: (() -> Unit)? = null      // Show audio tracks
        var onYellowButtonPressed: (() -> Unit)? = null     // Toggle aspect ratio
        var onBlueButtonPressed: (() -> Unit)? = null       // Open menu
        var onInfoButtonPressed: (() -> Unit)? = null       // Show analytics overlay
        
        // Number key callback (0-9)
        var onNumberKeyPressed: ((Int) -> Unit)? = null
        
        // Channel Up/Down and SELECT callbacks
        var onChannelUpPressed: (() -> Unit)? = null
        var onChannelDownPressed: (() -> Unit)? = null
        var onSelectPressed: (() -> Boolean)? = null  // Returns true if handled
        
        // BACK key callback
        var onBackPressed: (() -> Boolean)? = null  // Returns true if handled
    }
    
    /**
     * Acts only on ACTION_UP. Key-down events, including those of the keys handled here, always go
     * to the default dispatch. A branch that returns true consumes the release. A branch that ends
     * without returning lets the release reach super.dispatchKeyEvent.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handle remote control key events
        if (event.action == KeyEvent.ACTION_UP) {
            // Branches written as currentPlayerView?.player?.let { ... return true } return only
            // when a player exists. With no player they fall out of the when block to the default
            // dispatch. Branches that call an optional callback return true even when that
            // callback is null.
            when (event.keyCode) {
                // Media control keys
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // Toggles on isPlaying. A buffering player that is set to play reports false
                    // here, so pressing the key calls play() again rather than pausing.
                    currentPlayerView?.player?.let { player ->
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            player.play()
                        }
                        android.util.Log.d("MainActivity", "Remote: Play/Pause toggled")
                        return true
                    }
                }
                // Consumed even with no player attached, because the safe call just does nothing
                // and the branch still returns true.
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    currentPlayerView?.player?.play()
                    android.util.Log.d("MainActivity", "Remote: Play")
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    currentPlayerView?.player?.pause()
                    android.util.Log.d("MainActivity", "Remote: Pause")
                    return true
                }
                
                // BACK key
                KeyEvent.KEYCODE_BACK -> {
                    // Let the callback handle it (returns true if handled)
                    if (onBackPressed?.invoke() == true) {
                        // Reached only when the callback exists and returns true. A null callback
                        // or a false result leaves the branch, and the release goes to the default
                        // back handling.
                        android.util.Log.d("MainActivity", "Remote: Back handled by channel switcher")
                        return true
                    }
                    // If not handled, fall through to the default handling
                }
                
                // DPAD CENTER / ENTER
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Let the callback handle it (returns true if handled)
                    if (onSelectPressed?.invoke() == true) {
                        // As with BACK, the callback gets the first chance to handle the key. Only
                        // a true result stops the player fallback below.
                        android.util.Log.d("MainActivity", "Remote: OK handled by channel switcher")
                        return true
                    }
                    // Fallback: toggle play/pause if not handled
                    currentPlayerView?.player?.let { player ->
                        if (player.isPlaying) {
                            player.pause()
                            android.util.Log.d("MainActivity", "Remote: Paused (CENTER)")
                        } else {
                            player.play()
                            android.util.Log.d("MainActivity", "Remote: Playing (CENTER)")
                        }
                        // With no player, OK is not consumed here and reaches
                        // super.dispatchKeyEvent.
                        return true
                    }
                }
                
                // DPad Left/Right - Seek
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Steps back 10 000 ms and clamps at the start. For example, a position of 4
                    // 500 gives -5 500, which is coerced to 0.
                    currentPlayerView?.player?.let { player ->
                        val newPosition = (player.currentPosition - 10000).coerceAtLeast(0)
                        player.seekTo(newPosition)
                        android.util.Log.d("MainActivity", "Remote: Seek back 10s to ${newPosition/1000}s")
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    currentPlayerView?.player?.let { player ->
                        val duration = player.duration
                        // A non-positive duration, such as an unknown length reported by a live
                        // stream, skips the clamp and seeks 10 s ahead without limit. With a known
                        // duration of 100 000 and a position of 95 000, the target is capped at
                        // 100 000.
                        val newPosition = if (duration > 0) {
                            (player.currentPosition + 10000).coerceAtMost(duration)
                        } else {
                            player.currentPosition + 10000
                        }
                        player.seekTo(newPosition)
                        android.util.Log.d("MainActivity", "Remote: Seek forward 10s to ${newPosition/1000}s")
                        return true
                    }
                }
                
                // DPad Up - Show player controls
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // UP and DOWN releases are always consumed, even with no callback set, so they
                    // never reach the default dispatch.
                    onShowControlsRequested?.invoke()
                    android.util.Log.d("MainActivity", "Remote: Show controls (UP)")
                    return true
                }
                
                // DPad Down - Also show player controls
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    onShowControlsRequested?.invoke()
                    android.util.Log.d("MainActivity", "Remote: Show controls (DOWN)")
                    return true
                }
                
                // Number keys 0-9
                KeyEvent.KEYCODE_0 -> {
                    // Each digit key passes its own value, so a screen can collect several presses
                    // into a multi-digit number. Releases are consumed whether or not a listener
                    // is set.
                    onNumberKeyPressed?.invoke(0)
                    return true
                }
                KeyEvent.KEYCODE_1 -> {
                    onNumberKeyPressed?.invoke(1)
                    return true
                }
                KeyEvent.KEYCODE_2 -> {
                    onNumberKeyPressed?.invoke(2)
                    return true
                }
                KeyEvent.KEYCODE_3 -> {
                    onNumberKeyPressed?.invoke(3)
                    return true
                }
                KeyEvent.KEYCODE_4 -> {
                    onNumberKeyPressed?.invoke(4)
                    return true
                }
                KeyEvent.KEYCODE_5 -> {
                    onNumberKeyPressed?.invoke(5)
                    return true
                }
                KeyEvent.KEYCODE_6 -> {
                    onNumberKeyPressed?.invoke(6)
                    return true
                }
                KeyEvent.KEYCODE_7 -> {
                    onNumberKeyPressed?.invoke(7)
                    return true
                }
                KeyEvent.KEYCODE_8 -> {
                    onNumberKeyPressed?.invoke(8)
                    return true
                }
                KeyEvent.KEYCODE_9 -> {
                    onNumberKeyPressed?.invoke(9)
                    return true
                }
                
                // MENU button
                KeyEvent.KEYCODE_MENU -> {
                    // MENU and BLUE can reach different handlers, because each has its own slot.
                    onMenuButtonPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: Menu button pressed")
                    return true
                }
                
                // Rewind/Fast Forward (alternative seek)
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // Same as the DPAD seek but 30 000 ms back. For example, a position of 12 000
                    // would become -18 000 and is clamped to 0.
                    currentPlayerView?.player?.let { player ->
                        val newPosition = (player.currentPosition - 30000).coerceAtLeast(0)
                        player.seekTo(newPosition)
                        android.util.Log.d("MainActivity", "Remote: Rewind 30s to ${newPosition/1000}s")
                        return true
                    }
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    currentPlayerView?.player?.let { player ->
                        val duration = player.duration
                        // Mirrors the DPAD_RIGHT clamp with a 30 000 ms step. When the duration is
                        // unknown or non-positive, the target can run past the end of the stream.
                        val newPosition = if (duration > 0) {
                            (player.currentPosition + 30000).coerceAtMost(duration)
                        } else {
                            player.currentPosition + 30000
                        }
                        player.seekTo(newPosition)
                        android.util.Log.d("MainActivity", "Remote: Fast forward 30s to ${newPosition/1000}s")
                        return true
                    }
                }
                
                // Color buttons
                KeyEvent.KEYCODE_PROG_RED -> { // Red button
                    // The colour, INFO and channel keys are all consumed unconditionally. The text
                    // in each log line only describes the handler that is expected; the code does
                    // not check it.
                    onRedButtonPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: RED button (Screen Lock)")
                    return true
                }
                KeyEvent.KEYCODE_PROG_GREEN -> { // Green button
                    onGreenButtonPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: GREEN button (Audio Track)")
                    return true
                }
                KeyEvent.KEYCODE_PROG_YELLOW -> { // Yellow button
                    onYellowButtonPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: YELLOW button (Aspect Ratio)")
                    return true
                }
                KeyEvent.KEYCODE_PROG_BLUE -> { // Blue button
                    onBlueButtonPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: BLUE button (Menu)")
                    return true
                }
                
                // INFO button - Analytics overlay
                KeyEvent.KEYCODE_INFO -> {
                    onInfoButtonPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: INFO button (Analytics)")
                    return true
                }
                
                // Channel Up/Down
                KeyEvent.KEYCODE_CHANNEL_UP -> {
                    onChannelUpPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: Channel UP")
                    return true
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    onChannelDownPressed?.invoke()
                    android.util.Log.d("MainActivity", "Remote: Channel DOWN")
                    return true
                }
            }
        }
        
        // Key-down events, unlisted key codes, BACK or OK without a handling callback, and player
        // keys with no player all end up here.
        return super.dispatchKeyEvent(event)
    }
    
    // Auto-enter PiP when user presses Home button during playback
    override fun onUserLeaveHint() {
        // Enters PiP only on API 26 and above, and only while the attached player reports
        // isPlaying. A paused video or an absent player leaves the activity to go to the
        // background normally.
        super.onUserLeaveHint()
        
        // Only enter PiP if we're playing video and API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val player = currentPlayerView?.player
            if (player?.isPlaying == true) {
                try {
                    // Set aspect ratio for PiP window (16:9)
                    val pipBuilder = android.app.PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(16, 9))
                    
                    // The 16:9 ratio is fixed and does not follow the video's real shape.
                    // enterPictureInPictureMode throws when the activity does not support PiP.
                    // That exception is caught and logged, so leaving the app never crashes here.
                    enterPictureInPictureMode(pipBuilder.build())
                    android.util.Log.d("MainActivity", "v1.19.1: Auto-entered PiP mode on Home button")
                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "Failed to enter PiP: ${e.message}")
                }
            }
        }
    }
    
    /**
     * DebugLogger.initialize must run before the first DebugLogger.log call, so it comes right
     * after super.onCreate. It takes the application context so the logger does not hold on to the
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize DebugLogger
        DebugLogger.initialize(applicationContext)
        DebugLogger.log("App", "Kayali OTT v1.19.3 starting...")
        
        enableEdgeToEdge()

        // The Scaffold's innerPadding is not passed to KayaliOTTApp, so the screens receive the
        // whole edge-to-edge area.
        setContent {
            Kayali_OTTTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    KayaliOTTApp()
                }
            }
        }
    }
}

@Composable
fun KayaliOTTApp() {
    // navController.context supplies the Context for every service and manager created in this
    // composable.
    val navController = rememberNavController()
    val apiService = ApiService(navController.context)
    
    // Initialize route connection manager
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when KayaliOTTApp enters composition and is not re-run on
        // recomposition. It runs again only if the composition is recreated, for example after the
        // activity is recreated.
        RouteConnectionManager.getInstance(navController.context).initialize()
    }
    
    // Initialize GlobalServerManager and start background server testing
    LaunchedEffect(Unit) {
        // Builds the routing manager and the startup tester, then starts background testing of
        // servers and routes. The log claims global server management, but this effect only wires
        // the managers together and triggers the test.
        Log.d("MainActivity", "\uD83D\uDE80 v1.12.1: Initializing global server management")
        val context = navController.context
        
        // Initialize managers
        val globalServerManager = GlobalServerManager.getInstance(context)
        val routingManager = LiveChannelRoutingManager(context)
        val startupTester = AppStartupRouteTester(context, routingManager, globalServerManager)
        
        // Start background testing
        startupTester.startBackgroundTesting()
        
        // The message is logged once startBackgroundTesting has been called; it says nothing about
        // whether the testing later succeeds.
        Log.d("MainActivity", "\u2705 Background server testing launched")
    }
    
    // Store all categories
    val allCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    
    // Shared mini-player state
    val miniPlayerState = remember { mutableStateOf<MiniPlayerState?>(null) }
    
    // Registers a listener that copies every MiniPlayerState from GlobalPlayerManager into Compose
    // state, which recomposes whatever reads it. Only the movie_browser destination receives this
    // state.
    LaunchedEffect(Unit) {
        GlobalPlayerManager.setStateChangeListener {
            miniPlayerState.value = it
        }
    }
    
    // Version check dialogs
    var showMinorUpdateDialog by remember { mutableStateOf(false) }
    var showMajorUpdateDialog by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<VersionCheckManager.UpdateInfo?>(null) }
    // Remembered, so the same manager instance persists across recompositions. It keeps the
    // dismissed-version record used by the update check and by the minor dialog.
    val versionCheckManager = remember { VersionCheckManager(navController.context) }
    
    // Determine start destination based on login state
    val startDestination = if (apiService.isLoggedIn()) "home" else "login"
    
    // Startup token validation
    // Validates token on every app launch to ensure it's still valid
    LaunchedEffect(Unit) {
        // Runs only for a user who is already logged in. On failure the result is posted to the
        // main looper, so navigation happens on the main thread whichever thread delivers the
        // callback.
        if (apiService.isLoggedIn()) {
            // Validate and auto-refresh token in background
            apiService.validateAndRefreshToken { result ->
                result.onFailure { error ->
                    // Token refresh failed - return to login
                    Handler(Looper.getMainLooper()).post {
                        // popUpTo("home") with inclusive = true removes the home entry. After the
                        // forced move to login, Back cannot return to home.
                        navController.navigate("login") {
                            popUpTo("home") { inclusive = true }
                        }
                    }
                }
            }
        }
    }
    
    // Check for updates on startup
    LaunchedEffect(Unit) {
        // Skipped for logged-out users. The username is sent with the version check.
        if (apiService.isLoggedIn()) {
            val username = apiService.getUsername()
            versionCheckManager.checkForUpdates(username) { update ->
                if (update != null && update.updateAvailable) {
                    // Check if user dismissed this version (only for minor)
                    if (!update.isMandatory && versionCheckManager.isVersionDismissed(update.latestVersion)) {
                        // Only optional updates can be dismissed. For example, if optional version
                        // 1.20.0 was dismissed earlier, the callback returns here before
                        // updateInfo is set, so no dialog appears. A mandatory update ignores any
                        // dismissal.
                        DebugLogger.log("VersionCheck", "User dismissed version ${update.latestVersion}")
                        return@checkForUpdates
                    }
                    
                    // updateInfo must be set for either dialog to show, because the dialog block
                    // below renders only inside updateInfo?.let.
                    updateInfo = update
                    
                    // Show appropriate dialog based on update type
                    if (update.isMandatory) {
                        showMajorUpdateDialog = true
                        DebugLogger.log("VersionCheck", "Major update required: ${update.latestVersion}")
                    } else {
                        showMinorUpdateDialog = true
                        DebugLogger.log("VersionCheck", "Minor update available: ${update.latestVersion}")
                    }
                } else {
                    DebugLogger.log("VersionCheck", "App is up to date")
                }
            }
        }
    }
    
    // Each {name} placeholder matches a single path segment. String arguments that contain '/',
    // such as a stream URL, must be URI-encoded by the caller or the route will not match. IntType
    // arguments must be numeric text, or navigation to that route fails.
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            // Each destination helper is called first to obtain a composable lambda. That lambda
            // is then invoked with the AnimatedContentScope receiver and the back-stack entry.
            LoginDestination(navController)(this, it)
        }
        
        composable("home") {
            // allCategories is shared with the content route, so both destinations read and write
            // the same remembered list.
            CategoryBrowserRoute(navController, apiService, allCategories)(this, it)
        }
        
        composable(
            route = "content/{categoryId}/{categoryName}/{contentType}",
            arguments = listOf(
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType },
                navArgument("contentType") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            ContentListRoute(this, backStackEntry, apiService, navController, allCategories)
        }
        
        // The only destination that receives miniPlayerState.
        composable(
            route = "movie_browser/{categoryId}/{categoryName}",
            arguments = listOf(
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            MovieCategoriesDestination(apiService, navController, miniPlayerState)(this, backStackEntry)
        }
        
        composable("search") {
            SearchDestination(navController)(this, it)
        }
        
        composable("analytics") {
            DataUsageDestination(navController)(this, it)
        }
        
        // Multi-language movies feature
        composable("multilang_movies") {
            MultiLangMoviesDestination(navController)(this, it)
        }
        
        composable(
            route = "movie/{streamId}/{originalPoster}/{categoryId}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("originalPoster") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            MovieDetailDestination(navController)(this, backStackEntry)
        }
        
        // Geographic Restriction Series Routes
        composable("geo_series_categories") {
            SeriesLibraryRoute(navController)(this, it)
        }
        
        composable(
            route = "geo_series_category/{providerCode}/{categoryId}/{categoryName}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            GeoSeriesBrowserRoute(navController)(this, backStackEntry)
        }
        
        composable(
            route = "series_detail/{providerCode}/{categoryId}/{seriesId}/{seriesName}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("seriesId") { type = NavType.IntType },
                navArgument("seriesName") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            SeriesDetailRoute(navController)(this, backStackEntry)
        }
        
        composable(
            route = "movie_player/{movieId}/{movieTitle}/{categoryId}",
            arguments = listOf(
                navArgument("movieId") { type = NavType.IntType },
                navArgument("movieTitle") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            MoviePlayerRoute(navController)(this, backStackEntry)
        }
        
        composable(
            route = "series_player/{providerCode}/{categoryId}/{seriesId}/{episodeId}/{episodeTitle}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("seriesId") { type = NavType.IntType },
                navArgument("episodeId") { type = NavType.StringType },
                navArgument("episodeTitle") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            SeriesPlayerRoute(navController)(this, backStackEntry)
        }
        
        // streamUrl arrives as a path segment, so it needs the encoding described above when the
        // route is built.
        composable(
            route = "player/{streamId}/{streamUrl}/{movieTitle}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("streamUrl") { type = NavType.StringType },
                navArgument("movieTitle") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            VideoPlayerRoute(navController)(this, backStackEntry)
        }
        
        composable(
            route = "livePlayer/{channelId}/{channelTitle}",
            arguments = listOf(
                navArgument("channelId") { type = NavType.IntType },
                navArgument("channelTitle") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            LiveChannelPlayerRoute(navController)(this, backStackEntry)
        }
    }
    
    // Version check dialogs
    updateInfo?.let { update ->
        if (showMinorUpdateDialog) {
            // Accepting the update starts the download, hides the dialog and clears any stored
            // dismissal. Dismissing it stores latestVersion, which makes the startup check skip
            // that version next time.
            MinorUpdateDialog(
                updateInfo = update,
                onUpdate = {
                    // Download APK
                    downloadApk(navController.context, update.downloadUrl, update.latestVersion)
                    showMinorUpdateDialog = false
                    // Clear dismissed version when user accepts update
                    versionCheckManager.clearDismissed()
                },
                onDismiss = {
                    // Dismiss this version
                    versionCheckManager.dismissVersion(update.latestVersion)
                    showMinorUpdateDialog = false
                }
            )
        }
        
        if (showMajorUpdateDialog) {
            // The mandatory dialog has no dismiss handler, and nothing here sets
            // showMajorUpdateDialog back to false. It therefore stays on screen even after a
            // download has been started.
            MajorUpdateDialog(
                updateInfo = update,
                onUpdate = {
                    // Download APK
                    downloadApk(navController.context, update.downloadUrl, update.latestVersion)
                }
            )
        }
    }
}

/**
 * Download APK from the given URL
 */
internal fun downloadApk(context: android.content.Context, downloadUrl: String, version: String) {
    // Queues the file to the public Downloads folder, with a name built from the version; for
    // example, version 1.20.0 gives KayaliOTT-v1.20.0.apk. The download may use either Wi-Fi or
    // mobile data, and a notification stays visible after it completes.
    try {
        val request = android.app.DownloadManager.Request(android.net.Uri.parse(downloadUrl))
            .setTitle("Kayali OTT Update")
            .setDescription("Downloading version $version")
            .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                android.os.Environment.DIRECTORY_DOWNLOADS,
                "KayaliOTT-v$version.apk"
            )
            .setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI or android.app.DownloadManager.Request.NETWORK_MOBILE)
        
        // Any exception in building or enqueuing the request is caught below. This includes the
        // exception DownloadManager.Request throws for a URL that is not HTTP or HTTPS.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        // The download ID that enqueue returns is not kept, so this code does not follow the
        // download's progress or outcome.
        downloadManager.enqueue(request)
        
        android.widget.Toast.makeText(
            context,
            "Downloading update...",
            android.widget.Toast.LENGTH_SHORT
        ).show()
        
        DebugLogger.log("VersionCheck", "Downloading APK: $downloadUrl")
    } catch (e: Exception) {
        // The raw exception message goes through SecurityUtils.sanitizeErrorMessage before it is
        // shown to the user. The log line below records the unmodified message.
        android.widget.Toast.makeText(
            context,
            com.example.kayaliott.util.SecurityUtils.sanitizeErrorMessage(e.message),
            android.widget.Toast.LENGTH_LONG
        ).show()
        
        DebugLogger.log("VersionCheck", "Download error: ${e.message}")
    }
}
