package com.example.kayaliott

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.example.kayaliott.util.DebugLogger
import com.example.kayaliott.utils.VersionCheckManager

@Composable
fun KayaliOTTApp() {
    val navController = rememberNavController()
    val apiService = ApiService(navController.context)
    
    // Initialize route connection manager
    LaunchedEffect(Unit) {
        RouteConnectionManager.getInstance(navController.context).initialize()
    }
    
    // Initialize GlobalServerManager and start background server testing
    LaunchedEffect(Unit) {
        Log.d("MainActivity", "\uD83D\uDE80 v1.12.1: Initializing global server management")
        val context = navController.context
        
        // Initialize managers
        val globalServerManager = GlobalServerManager.getInstance(context)
        val routingManager = LiveChannelRoutingManager(context)
        val startupTester = AppStartupRouteTester(context, routingManager, globalServerManager)
        
        // Start background testing
        startupTester.startBackgroundTesting()
        
        Log.d("MainActivity", "\u2705 Background server testing launched")
    }
    
    // Store all categories
    val allCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    
    // Shared mini-player state
    val miniPlayerState = remember { mutableStateOf<MiniPlayerState?>(null) }
    
    LaunchedEffect(Unit) {
        GlobalPlayerManager.setStateChangeListener {
            miniPlayerState.value = it
        }
    }
    
    // Version check dialogs
    var showMinorUpdateDialog by remember { mutableStateOf(false) }
    var showMajorUpdateDialog by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<VersionCheckManager.UpdateInfo?>(null) }
    val versionCheckManager = remember { VersionCheckManager(navController.context) }
    
    // Determine start destination based on login state
    val startDestination = if (apiService.isLoggedIn()) "home" else "login"
    
    // Startup token validation
    // Validates token on every app launch to ensure it's still valid
    LaunchedEffect(Unit) {
        if (apiService.isLoggedIn()) {
            // Validate and auto-refresh token in background
            apiService.validateAndRefreshToken { result ->
                result.onFailure { error ->
                    // Token refresh failed - return to login
                    Handler(Looper.getMainLooper()).post {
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
        if (apiService.isLoggedIn()) {
            val username = apiService.getUsername()
            versionCheckManager.checkForUpdates(username) { update ->
                if (update != null && update.updateAvailable) {
                    // Check if user dismissed this version (only for minor)
                    if (!update.isMandatory && versionCheckManager.isVersionDismissed(update.latestVersion)) {
                        DebugLogger.log("VersionCheck", "User dismissed version ${update.latestVersion}")
                        return@checkForUpdates
                    }
                    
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
    
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            LoginDestination(navController)(this, it)
        }
        
        composable("home") {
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
        
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        downloadManager.enqueue(request)
        
        android.widget.Toast.makeText(
            context,
            "Downloading update...",
            android.widget.Toast.LENGTH_SHORT
        ).show()
        
        DebugLogger.log("VersionCheck", "Downloading APK: $downloadUrl")
    } catch (e: Exception) {
        android.widget.Toast.makeText(
            context,
            "${com.example.kayaliott.util.SecurityUtils.sanitizeErrorMessage(e.message)}",
            android.widget.Toast.LENGTH_LONG
        ).show()
        
        DebugLogger.log("VersionCheck", "Download error: ${e.message}")
    }
}
