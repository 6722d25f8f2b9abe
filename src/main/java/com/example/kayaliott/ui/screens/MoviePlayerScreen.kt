/*
 * Shows a full-screen movie player and holds a helper that picks which ApiService call turns a
 * movie id into a stream URL. When the screen enters composition, two effects start: one fetches
 * movie categories, selects the first one and loads its first page for the navigator; the other
 * resolves the first movie's URL through loadMovieStreamUrl. The screen then draws a loading,
 * error or player state from isLoadingStream, errorMessage and workingUrl. Each network callback
 * posts its state writes to the main looper, and a reply for a category or movie the user has
 * since left is dropped by checking it against selectedCategoryId or currentMovieId. Picking a
 * movie in the navigator resolves a new URL and swaps workingUrl, which rebuilds the player.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.ui.components.GlobalPlayerManager
import com.example.kayaliott.ui.components.MiniPlayerState
import com.example.kayaliott.ui.components.QuickNavigatorPanel
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import kotlinx.coroutines.launch

/**
 * Plays one movie full screen. categoryId picks where the stream URL comes from. Overlays add a
 * category/movie navigator, an analytics popup and stream reporting. With [minimizeOnBack], BACK
 * hands the playing movie to GlobalPlayerManager's mini player instead of stopping it.
 */
@Composable
fun MoviePlayerScreen(
    movieId: Int,
    movieTitle: String,
    categoryId: String? = null,  // Selects the stream source
    minimizeOnBack: Boolean = false,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The ApiService is remembered, so one instance lasts across recompositions. Every loader in
    // this screen shares it, and so does the username lookup for reports.
    val apiService = remember { ApiService(context) }
    // Only report submission launches on this scope. A scope from rememberCoroutineScope is
    // cancelled when the screen leaves composition, so a report that is still pending is then
    // abandoned.
    val coroutineScope = rememberCoroutineScope()
    
    // State management
    var isLoadingStream by remember { mutableStateOf(true) }
    // Stays null until the first URL arrives. After that, only onMovieSelected replaces it, and it
    // is the key that rebuilds the player.
    var workingUrl by remember { mutableStateOf<String?>(null) }
    // The when below checks this before workingUrl, so once it is set while loading has finished,
    // the error screen replaces the player.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Mirrors the player's control visibility through onControlsVisibilityChange. It gates the
    // menu button, the analytics icon and the report button together.
    var showIcons by remember { mutableStateOf(true) }
    // Written by the control-visibility callback and by the menu button. While isMenuLocked is
    // true, only the menu button changes it.
    var showQuickNavigator by remember { mutableStateOf(false) }
    
    // Track manual close override time (3-minute rule)
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) }
    
    // Menu lock state
    var isMenuLocked by remember { mutableStateOf(false) }
    
    // Analytics state
    var showAnalyticsPopup by remember { mutableStateOf(false) }
    // Null until VideoPlayerScreen reports its tracker. The analytics popup reads it, and
    // submitReport receives it.
    var analyticsTracker by remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }
    
    // Report state
    val reportManager = remember { ChannelReportManager(context) }
    // Set by the report button. It is cleared only by dismissing the dialog or by a finished
    // submission.
    var showReportDialog by remember { mutableStateOf(false) }
    // Stays true from the moment a report type is picked until submitReport returns, and it is
    // passed to the dialog as isSubmitting.
    var isSubmittingReport by remember { mutableStateOf(false) }
    var showReportResultDialog by remember { mutableStateOf(false) }
    // This field and the three that follow are written together just before showReportResultDialog
    // becomes true, so the result dialog never mixes a success title with a failure colour.
    var reportResultTitle by remember { mutableStateOf("") }
    var reportResultMessage by remember { mutableStateOf("") }
    var reportResultIcon by remember { mutableStateOf("") }
    var reportResultColor by remember { mutableStateOf(Color.White) }
    
    // Quick Navigator state
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Replaced outright by a first-page load and extended by loadMoreMovies, so it holds pages 1
    // to currentPage of selectedCategoryId.
    var moviesInCategory by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    // Every movie reply is compared with this field. Callers must set it before they call
    // loadMoviesForCategory, or the reply is treated as stale and dropped.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var isLoadingCategories by remember { mutableStateOf(false) }
    // Besides driving the panel's spinner, this flag keeps loadMoreMovies from starting a second
    // page request while any movie request is still in flight.
    var isLoadingMovies by remember { mutableStateOf(false) }
    // Starts as the movieId parameter and changes only in onMovieSelected. It identifies the
    // playing movie for the player, the navigator highlight, reports and late-URL checks.
    var currentMovieId by remember { mutableStateOf(movieId) }
    // Kept alongside currentMovieId because the player title, the mini-player state and reports
    // all need the name of the movie that is actually playing.
    var currentMovieTitle by remember { mutableStateOf(movieTitle) }
    
    // Pagination state
    var currentPage by remember { mutableStateOf(1) }
    // Gates loadMoreMovies. It is set from whether page 1 returned anything and turns false on an
    // empty page, an unsuccessful response or an exception.
    var hasMoreMovies by remember { mutableStateOf(true) }
    
    // Loads the first page of movies for a category
    val loadMoviesForCategory = { categoryId: String ->
        isLoadingMovies = true
        currentPage = 1 // Reset to first page
        
        apiService.getMovies(page = 1, categoryId = categoryId) { result ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // A reply for a category the user has since left is dropped; that category's own load clears the flag.
                if (categoryId != selectedCategoryId) return@post
                // The flag is cleared before the result is inspected, so a failed or unsuccessful
                // reply still ends the spinner. In those cases the previous list and hasMoreMovies
                // are left unchanged.
                isLoadingMovies = false
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    if (response?.success == true) {
                        // A first page replaces the whole list, so switching category never shows
                        // the old category's movies after the reply arrives.
                        moviesInCategory = response.data
                        // An empty first page turns off infinite scroll for this category right
                        // away, so no request for page 2 follows.
                        hasMoreMovies = response.data.isNotEmpty()
                        android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loaded ${response.data.size} movies for category $categoryId (page 1)")
                    }
                }
                // A failure on page 1 is only logged. The list keeps whatever it held before.
                result.exceptionOrNull()?.let {
                    android.util.Log.e("MoviePlayerScreen", "Failed to load movies: ${it.message}")
                }
            }
        }
    }
    
    // Load more movies callback (infinite scroll)
    val loadMoreMovies = {
        if (selectedCategoryId != null && !isLoadingMovies && hasMoreMovies) {
            // Setting the flag here, before the request goes out, blocks repeated scroll triggers.
            // The guard above reads it, so duplicate page requests cannot overlap.
            isLoadingMovies = true
            // The page number is computed from currentPage but is committed only when the reply
            // brings movies. For example, if currentPage is 2, page 3 is requested and currentPage
            // becomes 3 only if page 3 has data.
            val nextPage = currentPage + 1
            // The category is captured at request time so the reply can be matched against
            // whatever category is selected when it arrives.
            val pageCategoryId = selectedCategoryId!!
            
            // Each call requests exactly one page beyond the last one that succeeded. The
            // navigator triggers it through onLoadMore.
            apiService.getMovies(
                page = nextPage,
                categoryId = pageCategoryId
            ) { result ->
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A page of a category the user has since left is dropped; that category's own load clears the flag.
                    if (pageCategoryId != selectedCategoryId) return@post
                    // Cleared before inspecting the result, so a failure still lets the next
                    // scroll retry only if hasMoreMovies stays true.
                    isLoadingMovies = false
                    if (result.isSuccess) {
                        val response = result.getOrNull()
                        // An unsuccessful response and an empty page are treated the same way:
                        // both end pagination for this category.
                        if (response?.success == true && response.data.isNotEmpty()) {
                            // Append to existing list
                            moviesInCategory = moviesInCategory + response.data
                            // currentPage moves forward only together with a successful append, so
                            // a failed page is not counted as loaded.
                            currentPage = nextPage
                            hasMoreMovies = response.data.isNotEmpty()
                            android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loaded ${response.data.size} more movies (page $nextPage)")
                        } else {
                            // With hasMoreMovies false, loadMoreMovies does nothing more until
                            // loadMoviesForCategory resets pagination, which happens when the user
                            // picks a category.
                            hasMoreMovies = false
                            android.util.Log.d("MoviePlayerScreen", "v1.16.0: No more movies to load (page $nextPage)")
                        }
                    }
                    result.exceptionOrNull()?.let {
                        android.util.Log.e("MoviePlayerScreen", "Failed to load more movies: ${it.message}")
                        // An exception also stops pagination, so a failing page is not requested
                        // again on every scroll.
                        hasMoreMovies = false
                    }
                }
            }
        }
    }
    
    // Load categories on mount
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the category list is fetched once each time the screen enters
        // composition.
        isLoadingCategories = true
        // ApiService replies through a callback. Posting to the main looper makes every state
        // write below run on the main thread, whichever thread the callback arrives on.
        apiService.getMovieCategories { result ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // Cleared before the result is checked, so it ends on success and on failure
                // alike.
                isLoadingCategories = false
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    if (response?.success == true) {
                        // On failure, or on a response without success, allCategories stays empty
                        // and no movies are loaded.
                        allCategories = response.categories
                        android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loaded ${response.categories.size} categories")
                        
                        // Automatically select first category and load movies
                        if (allCategories.isNotEmpty()) {
                            // The first category is selected before its movies are requested. The
                            // stale-reply guard in loadMoviesForCategory compares against
                            // selectedCategoryId, so the order matters.
                            selectedCategoryId = allCategories.first().category_id
                            // Starts page 1 of the selected category and resets currentPage. No
                            // list is fetched when the category list is empty.
                            loadMoviesForCategory(selectedCategoryId!!)
                        }
                    }
                }
                // A category failure is only logged. The navigator then shows no categories and no
                // movies.
                result.exceptionOrNull()?.let {
                    android.util.Log.e("MoviePlayerScreen", "Failed to load categories: ${it.message}")
                }
            }
        }
    }
    
    // Load movie URL on mount
    // The key is Unit, so this runs once each time the screen enters composition. Later movie
    // switches do not go through here; they replace workingUrl directly from onMovieSelected.
    LaunchedEffect(Unit) {
        // Uses the movieId and categoryId parameters rather than currentMovieId, because this
        // effect only resolves the movie the screen was opened with.
        android.util.Log.d("MoviePlayerScreen", "v1.17.0: Loading movie ${movieId} (categoryId: $categoryId)")
        // Only this effect sets isLoadingStream, so the full-screen loading state appears just for
        // the first movie. Later switches keep the player on screen while the next URL is
        // resolved.
        isLoadingStream = true
        errorMessage = null
        
        // The catch covers only exceptions thrown synchronously while loadMovieStreamUrl starts
        // its ApiService call. Anything reported later arrives through the callback instead.
        try {
            // The callback result decides the outcome: a non-null URL moves the screen to the
            // player, and null moves it to the error state.
            loadMovieStreamUrl(apiService, movieId, categoryId) { url ->
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A null URL shows the error state instead of the player.
                    if (url != null) {
                        // Setting workingUrl while isLoadingStream turns false lets the when
                        // switch straight to the player branch on the next composition.
                        workingUrl = url
                        isLoadingStream = false
                        android.util.Log.d("MoviePlayerScreen", "✅ Stream ready: $url")
                    } else {
                        // Both branches clear isLoadingStream. Otherwise the loading screen would
                        // stay in front, because its branch is checked first.
                        errorMessage = "Could not find movie stream. Please try again."
                        isLoadingStream = false
                    }
                }
            }
        } catch (e: Exception) {
            // The error text shown to the user is generic. The exception message goes only to the
            // log.
            android.util.Log.e("MoviePlayerScreen", "❌ Exception loading stream: ${e.message}")
            errorMessage = "An error occurred. Please try again."
            isLoadingStream = false
        }
    }
    
    // Main container
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The branches are tested in order. While isLoadingStream is true nothing else is drawn,
        // and a non-null errorMessage hides the player even when workingUrl is set.
        when {
            // LOADING STATE
            isLoadingStream -> {
                // The full-screen loading view covers the black container until the first URL
                // callback or the catch block clears isLoadingStream.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(64.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                    
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    Text(
                        text = "Loading Movie...",
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    Text(
                        text = "Preparing playback",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Shows the movieTitle parameter, not currentMovieTitle, because this state
                    // only appears for the movie the screen was opened with.
                    Text(
                        text = movieTitle,
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }
            }
            
            // ERROR STATE
            errorMessage != null -> {
                // Reached after a null URL or an exception during the first load, and also after a
                // movie switch whose URL came back null.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "📽️",
                        fontSize = 64.sp,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                    
                    Text(
                        text = "Error Loading Movie",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    Text(
                        text = errorMessage ?: "Unknown error occurred",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge,
                        lineHeight = 24.sp,
                        textAlign = TextAlign.Center
                    )
                    
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    // Calls onBack directly. This path does not go through the player's minimize
                    // handling.
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(0.7f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        )
                    ) {
                        Text("Go Back")
                    }
                }
            }
            
            // SUCCESS STATE
            workingUrl != null -> {
                // Captured once per composition of this branch. The player, the key and the
                // mini-player state built in onMinimize all use the same URL.
                val streamUrl = workingUrl!!
                
                Box(modifier = Modifier.fillMaxSize()) {
                    // The player is recreated whenever the stream URL changes
                    key(workingUrl) {
                        // The player receives currentMovieId and currentMovieTitle, so a switch
                        // from the navigator updates its title and id as soon as the new URL
                        // rebuilds it.
                        VideoPlayerScreen(
                            streamUrl = streamUrl,
                            title = currentMovieTitle, // Use current title
                            streamId = currentMovieId, // Use current ID
                            contentType = "movie", // Movie content type
                            movieId = currentMovieId, // Pass current movie ID
                            isControlsVisible = showIcons,
                            onControlsVisibilityChange = { isVisible ->
                                showIcons = isVisible
                                
                                // Update QuickNavigator visibility with 3-minute override rule
                                // Skip if menu is locked
                                if (!isMenuLocked) {
                                    // Showing the controls may reopen the panel, depending on the
                                    // manual-close timer. Hiding the controls always closes it.
                                    if (isVisible) {
                                        // Controls shown - determine if QuickNavigator should show
                                        val currentTime = System.currentTimeMillis()
                                        // Three outcomes follow. With no timer, the panel shows.
                                        // With an expired timer, it shows and the timer is
                                        // cleared. While the timer is still running,
                                        // showQuickNavigator is left as it is, so a manually
                                        // closed panel stays closed. For example, with the timer
                                        // ending at 1,180,000 ms, controls shown at 1,100,000
                                        // leave it hidden and controls shown at 1,200,000 reopen
                                        // it.
                                        if (quickNavManualCloseUntil == null) {
                                            // No manual close - show automatically
                                            showQuickNavigator = true
                                        } else if (currentTime > quickNavManualCloseUntil!!) {
                                            // Manual close timer expired - show and reset
                                            showQuickNavigator = true
                                            // Clearing the timer returns the panel to automatic
                                            // mode, so later control toggles show it without
                                            // checking the time again.
                                            quickNavManualCloseUntil = null
                                        }
                                    } else {
                                        // Controls hidden - always hide QuickNavigator
                                        showQuickNavigator = false
                                    }
                                }
                                
                                // Hide analytics popup when controls disappear
                                if (!isVisible) {
                                    // This runs even while the menu is locked, because the popup
                                    // hangs off the analytics icon, which disappears together with
                                    // the controls.
                                    showAnalyticsPopup = false
                                }
                            },
                            onTrackerCreated = { tracker ->
                                analyticsTracker = tracker
                            },
                            isQuickNavigatorVisible = showQuickNavigator, // Use actual state, not visibility flag
                            isFullscreen = true,
                            isLandscape = true,
                            onMinimize = if (minimizeOnBack) { player ->
                                GlobalPlayerManager.player = player
                                // The player object and a MiniPlayerState are handed to
                                // GlobalPlayerManager, and the state carries the current position
                                // and playing flag so playback can carry on in the mini player.
                                // While the first movie is still playing, its category is the
                                // original categoryId; after a switch it is selectedCategoryId.
                                // Each one matches the source loadMovieStreamUrl used for that
                                // URL.
                                GlobalPlayerManager.minimizePlayer(MiniPlayerState(
                                    currentMovieId, currentMovieTitle, null, streamUrl,
                                    if (currentMovieId == movieId) categoryId else selectedCategoryId,
                                    null, player.currentPosition, player.isPlaying
                                ))
                            } else null,
                            onBack = onBack
                        )
                    }
                    
                    // Menu Toggle Hamburger Button (top-left) - shows/hides QuickNavigator with 3-minute override
                    // Only visible when player controls are visible
                    if (showIcons) {
                        // Drawn only with the controls. It is also drawn before the analytics
                        // scrim, so while the popup is open a tap here lands on the scrim and only
                        // closes the popup.
                        IconButton(
                            onClick = {
                                if (showQuickNavigator) {
                                    // Closing menu - activate 3-minute override
                                    showQuickNavigator = false
                                    isMenuLocked = false // Unlock when manually closing
                                    // 3 × 60 × 1000 = 180,000 ms. Closing at time t keeps the
                                    // panel shut through any control toggles until t + 180,000.
                                    quickNavManualCloseUntil = System.currentTimeMillis() + (3 * 60 * 1000) // +3 minutes
                                    android.util.Log.d("MoviePlayerScreen", "v1.16.0: Manual close - 3-minute override")
                                } else {
                                    // Opening menu - cancel override
                                    showQuickNavigator = true
                                    // Opening the panel by hand discards any running timer, so the
                                    // next time the controls hide and show, the panel follows them
                                    // again.
                                    quickNavManualCloseUntil = null
                                    android.util.Log.d("MoviePlayerScreen", "v1.16.0: Manual open - back to auto mode")
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(start = 24.dp, top = 24.dp)
                        ) {
                            // The icon and its description follow showQuickNavigator, so the
                            // button reads as close while the panel is open and as open while it
                            // is shut.
                            Icon(
                                imageVector = if (showQuickNavigator) Icons.Default.Close else Icons.Default.Menu,
                                contentDescription = if (showQuickNavigator) "Close Menu" else "Open Menu",
                                tint = Color(0xFFD4AF37),
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    }
                    
                    // Analytics icon (top-center)
                    // Only visible when player controls are visible
                    if (showIcons) {
                        // Tapping outside the popup closes it
                        if (showAnalyticsPopup) {
                            // A transparent full-size catcher, drawn after the player and the menu
                            // button and before the analytics icon, report button and navigator. A
                            // tap on anything drawn earlier closes the popup. With indication
                            // null, no ripple shows.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) { showAnalyticsPopup = false }
                            )
                        }
                        
                        // The icon toggles the popup. Because it is drawn after the scrim, tapping
                        // it while the popup is open closes it through the toggle, not through the
                        // scrim.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 16.dp)
                                .size(40.dp)
                                .clickable { showAnalyticsPopup = !showAnalyticsPopup },
                            shape = CircleShape,
                            color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                            tonalElevation = 4.dp
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("📊", fontSize = 18.sp)
                            }
                        }
                        
                        // Analytics popup
                        if (showAnalyticsPopup && analyticsTracker != null) {
                            // Nothing is shown until the player has handed over a tracker through
                            // onTrackerCreated. A rebuilt player hands over a new one.
                            // collectAsState is inside the condition, so the metrics flow is
                            // collected only while the popup is open.
                            val metrics by analyticsTracker!!.currentMetrics.collectAsState()
                            
                            // The popup sits at 64 dp from the top, under the 40 dp icon that is
                            // 16 dp from the top, and keeps its width between 200 and 280 dp.
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(top = 64.dp) // Below analytics icon
                                    .widthIn(min = 200.dp, max = 280.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
                                tonalElevation = 8.dp
                            ) {
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Title
                                    Text(
                                        text = "📊 Analytics",
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    
                                    Divider(color = Color.White.copy(alpha = 0.2f))
                                    
                                    // Speed
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = "⬇ Speed:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Converts kbps to Mbps by dividing by 1000 and formats
                                        // with two decimals in the default locale. For example,
                                        // 2500 gives "2.50 Mbps", and some locales show a comma as
                                        // the decimal mark.
                                        Text(
                                            text = "${String.format("%.2f", metrics.currentSpeedKbps / 1000.0)} Mbps",
                                            color = Color(0xFFD4AF37),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Avg Speed
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = "📊 Avg Speed:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Same conversion as the current speed. For example, an
                                        // average of 850 kbps is shown as "0.85 Mbps".
                                        Text(
                                            text = "${String.format("%.2f", metrics.avgSpeedKbps / 1000.0)} Mbps",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Data Downloaded
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = "📦 Data:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Uses decimal megabytes, 1,000,000 bytes each, with one
                                        // decimal. For example, 12,345,678 bytes is shown as "12.3
                                        // MB".
                                        Text(
                                            text = "${String.format("%.1f", metrics.bytesDownloaded / 1_000_000.0)} MB",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Buffering Events
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = "⏱️ Buffering:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Zero buffering events show in green. Any count of one or
                                        // more shows in red.
                                        Text(
                                            text = "${metrics.bufferingEvents}x",
                                            color = if (metrics.bufferingEvents == 0) 
                                                Color(0xFF4CAF50) // Green for good
                                            else 
                                                Color(0xFFFF5252), // Red for buffering
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                    
                    // Report Button (top-right) - only visible when controls visible
                    if (showIcons) {
                        // Opens the report selection dialog. The dialog reads currentMovieTitle,
                        // so a report after a switch names the movie that is now playing.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 24.dp, end = 24.dp)
                                .size(48.dp)
                                .clickable { showReportDialog = true },
                            shape = CircleShape,
                            color = Color(0xFFD4AF37).copy(alpha = 0.9f),
                            tonalElevation = 4.dp
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = "Report Stream Issue",
                                tint = Color.White,
                                modifier = Modifier
                                    .padding(12.dp)
                                    .size(24.dp)
                            )
                        }
                    }
                    
                    // Quick Navigator Panel (left side)
                    if (showQuickNavigator) {
                        // The panel highlights currentMovieId among moviesInCategory. The category
                        // and paging callbacks below run through the shared loaders and their
                        // stale-reply guards.
                        QuickNavigatorPanel(
                            allCategories = allCategories,
                            moviesInCategory = moviesInCategory,
                            selectedCategoryId = selectedCategoryId,
                            currentChannelId = currentMovieId,
                            isLoadingMovies = isLoadingMovies,
                            onCategorySelected = { categoryId ->
                                selectedCategoryId = categoryId
                                loadMoviesForCategory(categoryId)
                            },
                            onMovieSelected = { newMovieId, newMovieTitle ->
                                android.util.Log.d("MoviePlayerScreen", "v1.18.0: Switching to movie: $newMovieTitle (ID: $newMovieId)")
                                currentMovieId = newMovieId
                                currentMovieTitle = newMovieTitle
                                
                                // The URL comes from the source of the navigator's category
                                loadMovieStreamUrl(apiService, newMovieId, selectedCategoryId) { newUrl ->
                                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                                        // A late URL of a movie picked before the current one is dropped
                                        if (currentMovieId != newMovieId) return@post
                                        // Update the stream URL - VideoPlayerScreen will reload automatically
                                        workingUrl = newUrl
                                        // A null URL clears workingUrl and sets the error text,
                                        // which moves the when into the error state. A later
                                        // successful switch does not clear errorMessage.
                                        if (newUrl == null) errorMessage = "Could not find movie stream. Please try again."
                                        android.util.Log.i("MoviePlayerScreen", "✅ Switched to movie $newMovieTitle: $newUrl")
                                    }
                                }
                            },
                            onLoadMore = loadMoreMovies,
                            hasMoreMovies = hasMoreMovies,
                            isMenuLocked = isMenuLocked,
                            onMenuLockToggle = {
                                isMenuLocked = !isMenuLocked
                                android.util.Log.d("MoviePlayerScreen", "v1.16.0: Menu lock toggled: $isMenuLocked")
                            },
                            secondaryHeaderText = "Movies",
                            modifier = Modifier.align(Alignment.CenterStart)
                        )
                    }
                    
                    // Report dialogs
                    if (showReportDialog) {
                        // The username is looked up on each recomposition while the dialog is
                        // open, so the remaining count shown stays current.
                        val username = apiService.getUsername()
                        // When getUsername returns null, an empty string is passed instead, so
                        // getRemainingReportsThisHour always receives a non-null name.
                        val remainingReports = reportManager.getRemainingReportsThisHour(username ?: "")
                        
                        // The submission runs on the screen's coroutine scope. The dialog is
                        // closed only after submitReport returns, and until then isSubmitting is
                        // true.
                        ReportSelectionDialog(
                            channelName = currentMovieTitle,
                            remainingReports = remainingReports,
                            onReportSelected = { reportType ->
                                isSubmittingReport = true
                                
                                coroutineScope.launch {
                                    // The report carries the current movie's id and title, the URL
                                    // now playing and the analytics tracker if one exists, all
                                    // read when the coroutine runs.
                                    val result = reportManager.submitReport(
                                        channelId = currentMovieId,
                                        channelTitle = currentMovieTitle,
                                        reportType = reportType,
                                        streamUrl = workingUrl,
                                        analyticsTracker = analyticsTracker,
                                        contentType = "movie"
                                    )
                                    isSubmittingReport = false
                                    // The selection dialog closes before the result dialog opens,
                                    // so the two are never shown together.
                                    showReportDialog = false
                                    // Any ReportResult other than Success is treated as a failure
                                    // and gets the same retry message.
                                    if (result is ReportResult.Success) {
                                        reportResultTitle = "Report Sent"
                                        reportResultMessage = "Thank you for reporting this issue."
                                        reportResultIcon = "✅"
                                        reportResultColor = Color(0xFF4CAF50)
                                    } else {
                                        reportResultTitle = "Report Failed"
                                        reportResultMessage = "Could not send the report. Please try again."
                                        reportResultIcon = "❌"
                                        reportResultColor = Color(0xFFFF5252)
                                    }
                                    // Raised last, after all four result fields are filled, so the
                                    // dialog's first composition already shows consistent text,
                                    // icon and colour.
                                    showReportResultDialog = true
                                }
                            },
                            onDismiss = {
                                showReportDialog = false
                            },
                            isSubmitting = isSubmittingReport
                        )
                    }
                    
                    // Dismissing only clears the flag. The stored title and message are
                    // overwritten by the next submission.
                    if (showReportResultDialog) {
                        ReportResultDialog(
                            title = reportResultTitle,
                            message = reportResultMessage,
                            icon = reportResultIcon,
                            iconColor = reportResultColor,
                            onDismiss = {
                                showReportResultDialog = false
                            }
                        )
                    }
                }
            }
            
            // Fallback
            else -> {}
        }
    }
}

/**
 * Gets the stream URL of [movieId] from the ApiService member of the source [categoryId] names:
 * Fresh Movies ("fresh_movies"), Megaott ("megaott_…"), otherwise the catalogue with its
 * multi-audio check. [onUrl] gets null when no stream was found.
 */
private fun loadMovieStreamUrl(apiService: ApiService, movieId: Int, categoryId: String?, onUrl: (String?) -> Unit) {
    // Use Fresh Movies or Megaott API if this is from one of those sources
    if (categoryId == "fresh_movies") {
        android.util.Log.d("MoviePlayerScreen", "v1.17.0: Fetching Fresh Movies stream URL")
        // Categories equal to "fresh_movies" use getFreshMovieStreamUrl, and its callback is
        // passed straight through as onUrl.
        apiService.getFreshMovieStreamUrl(movieId, onUrl)
    } else if (categoryId?.startsWith("megaott_") == true) {
        android.util.Log.d("MoviePlayerScreen", "v1.17.0: Fetching Megaott stream URL")
        // Any category id starting with "megaott_" uses getMegaottMovieStreamUrl instead. Because
        // the exact "fresh_movies" match is checked first, it takes priority.
        apiService.getMegaottMovieStreamUrl(movieId, onUrl)
    } else {
        // Other movies use the multi-audio check
        android.util.Log.d("MoviePlayerScreen", "v1.18.0: Checking multi-audio for movie $movieId")
        // A null categoryId, or any other id, falls through to
        // getMovieStreamUrlWithMultiAudioCheck. The first load of a screen opened without
        // categoryId takes this path.
        apiService.getMovieStreamUrlWithMultiAudioCheck(movieId, onUrl)
    }
}
