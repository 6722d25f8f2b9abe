/*
 * Loads one movie's details from the source that categoryId selects and normalises them into an
 * ExternalMovieInfo held in movieInfo, which the header, plot and poster row read. Catalogue
 * answers also keep the full MovieMetadata in movie; that value alone enables MovieDetailActions
 * and the report flow, while external movies get MovieActionsRow. Three dialogs sit after the main
 * Box, so they draw over it: the poster zoom, whose state MorePostersItem writes; the report
 * picker, opened through showReportDialog; and the report result, shown while reportResult is set.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.MovieMetadata
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import com.example.kayaliott.ui.theme.HomeColors
import com.example.kayaliott.util.SecurityUtils
import com.example.kayaliott.utils.ImageCacheManager
import kotlinx.coroutines.launch

/**
 * Details of one movie, read from the service its category names: Fresh Movies for
 * "fresh_movies", MegaOTT for "megaott_<id>", the catalogue otherwise. Shows cover, title, facts,
 * the actions (play, favourite, and report for catalogue movies), the plot and the other posters,
 * which open in a zoom dialog. [onPlay] receives the movie; external movies are given as a
 * MovieMetadata built from their details.
 */
@Composable
fun MovieDetailScreen(
    streamId: Int,
    coverUrl: String?,
    categoryId: String?,
    onBack: () -> Unit,
    onPlay: (MovieMetadata) -> Unit
) {
    val context = LocalContext.current
    // Each helper is remembered, so it is created or looked up once while the screen stays in
    // composition.
    val apiService = remember { ApiService(context) }
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    val reportManager = remember { ChannelReportManager(context) }
    // Report submissions run in this scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Recomputed on every composition. For example, "fresh_movies" gives Fresh Movies,
    // "megaott_12" gives MegaOTT, and null or any other id gives null, meaning the catalogue.
    val sourceLabel = when {
        categoryId == "fresh_movies" -> "Fresh Movies"
        categoryId?.startsWith("megaott_") == true -> "MegaOTT"
        else -> null
    }
    // Catalogue movies keep their MovieMetadata; every movie's details are shown from movieInfo.
    val movie = remember { mutableStateOf<MovieMetadata?>(null) }
    // The header and plot read only this value, whichever source filled it.
    val movieInfo = remember { mutableStateOf<ApiService.ExternalMovieInfo?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Read once on first composition; later changes come from the actions that receive this state.
    val isFavorited = remember { mutableStateOf(favoritesManager.isMovieFavorited(streamId)) }

    // Written by MorePostersItem when a thumbnail is tapped, and read by the zoom dialog at the
    // end.
    val zoomedPosterUrl = remember { mutableStateOf<String?>(null) }
    val zoomedPosterLabel = remember { mutableStateOf<String?>(null) }
    val showZoomDialog = remember { mutableStateOf(false) }

    val showReportDialog = remember { mutableStateOf(false) }
    // Set while submitReport runs and passed to the picker as isSubmitting.
    var isSubmittingReport by remember { mutableStateOf(false) }
    var reportResult by remember { mutableStateOf<ReportResult?>(null) }

    // Re-runs when streamId or categoryId changes, using the sourceLabel of the composition that
    // started it.
    LaunchedEffect(streamId, categoryId) {
        Log.d("MovieDetailScreen", "Loading movie $streamId (${sourceLabel ?: "catalogue"})")
        // Shared by both external sources; a null answer ends loading with the not-found message.
        val onExternal: (ApiService.ExternalMovieInfo?) -> Unit = { info ->
            Handler(Looper.getMainLooper()).post {
                isLoading = false
                movieInfo.value = info
                if (info == null) errorMessage = "Movie details not found"
            }
        }
        // The branches match the exact strings sourceLabel is set to above, so both must change
        // together.
        when (sourceLabel) {
            "Fresh Movies" -> apiService.getFreshMovieDetails(streamId, onExternal)
            "MegaOTT" -> apiService.getMegaottMovieDetails(streamId, onExternal)
            else -> apiService.getMovieMetadata(streamId) { result ->
                Handler(Looper.getMainLooper()).post {
                    isLoading = false
                    result.onSuccess { response ->
                        val data = response.data
                        // A success flag without data counts as not found, just like a failed
                        // flag.
                        if (response.success && data != null) {
                            movie.value = data
                            // The catalogue answer is mapped into the display shape: an Int year
                            // such as 2019 becomes "2019", a duration of 95 becomes "95 min", and
                            // streamUrl stays null.
                            movieInfo.value = ApiService.ExternalMovieInfo(
                                id = data.stream_id, title = data.name, posterUrl = data.poster_url, streamUrl = null,
                                rating = data.rating, year = data.year?.toString(), description = data.plot,
                                duration = data.duration?.let { "$it min" }, genre = data.genre
                            )
                        } else {
                            errorMessage = response.error ?: "Movie details not found"
                        }
                    }.onFailure { errorMessage = SecurityUtils.sanitizeErrorMessage(it.message) }
                }
            }
        }
    }

    val info = movieInfo.value
    Box(modifier = Modifier.fillMaxSize().background(HomeColors.background)) {
        // Loading takes priority. After it ends, a null info shows the stored error or the default
        // text.
        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = HomeColors.focusGold)
            info == null -> Text(
                text = errorMessage ?: "Movie details not found",
                modifier = Modifier.align(Alignment.Center),
                color = HomeColors.statusExpired
            )
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        // The cover passed in wins over the fetched poster. With neither, no image
                        // is drawn and the text column starts the row.
                        val cover = coverUrl ?: info.posterUrl
                        if (cover != null) {
                            // The path is resolved through routeManager.getFullImageUrl and loaded
                            // with the shared image loader.
                            AsyncImage(
                                model = routeManager.getFullImageUrl(cover),
                                contentDescription = info.title,
                                imageLoader = imageLoader,
                                modifier = Modifier.width(160.dp).height(240.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            IconButton(onClick = onBack) {
                                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = HomeColors.textPrimary)
                            }
                            Text(
                                text = info.title,
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold,
                                color = HomeColors.textPrimary
                            )
                            // Absent facts are skipped: year "2019", no genre and "95 min" give
                            // "2019 • 95 min". With none of them the line is empty.
                            Text(
                                text = listOfNotNull(info.year, info.genre, info.duration).joinToString(" • "),
                                color = HomeColors.textSecondary
                            )
                            info.rating?.let { Text(text = "⭐ $it", color = HomeColors.focusGold) }
                            sourceLabel?.let { Text(text = it, color = HomeColors.textMuted) }
                        }
                    }
                }
                item {
                    val catalogueMovie = movie.value
                    // Only catalogue movies reach MovieDetailActions, which also receives
                    // showReportDialog; external movies get MovieActionsRow without it.
                    if (catalogueMovie != null) {
                        with(
                            MovieDetailActions(
                                onPlay = { onPlay(catalogueMovie) },
                                favoritesManager = favoritesManager,
                                streamId = streamId,
                                movie = catalogueMovie,
                                originalPosterPath = coverUrl ?: catalogueMovie.poster_url ?: "",
                                isFavorited = isFavorited,
                                showReportDialog = showReportDialog
                            )
                        ) { Actions() }
                    } else {
                        // Play rebuilds a MovieMetadata from the display fields. The year string
                        // goes back through toIntOrNull, so "2019" gives 2019 and a non-numeric
                        // year gives null; backdrop, director, cast and duration are null.
                        MovieActionsRow(
                            onPlay = {
                                onPlay(
                                    MovieMetadata(
                                        stream_id = info.id, name = info.title, poster_url = info.posterUrl, backdrop_url = null,
                                        plot = info.description, genre = info.genre, director = null, cast = null,
                                        year = info.year?.toIntOrNull(), rating = info.rating, duration = null
                                    )
                                )
                            },
                            favoritesManager = favoritesManager,
                            streamId = streamId,
                            sourceLabel = sourceLabel ?: "Movie",
                            posterPath = coverUrl ?: info.posterUrl,
                            isFavorited = isFavorited,
                            movieInfo = movieInfo
                        )
                    }
                }
                // The plot item is added only when a description exists.
                if (info.description != null) {
                    item { MoviePlotContent(movieInfo) }
                }
                // At most three entries, deduplicated by resolved URL with the first kept. If the
                // cover and poster resolve to the same URL, only the Cover entry remains.
                val posterPaths = listOfNotNull(
                    coverUrl?.let { it to "Cover" },
                    info.posterUrl?.let { it to "Poster" },
                    movie.value?.backdrop_url?.let { it to "Backdrop" }
                ).distinctBy { routeManager.getFullImageUrl(it.first) }
                if (posterPaths.isNotEmpty()) {
                    item {
                        // A new MorePostersItem is built on each composition of this item and
                        // drawn with the item's scope.
                        MorePostersItem(posterPaths, routeManager, zoomedPosterUrl, zoomedPosterLabel, showZoomDialog)
                            .invoke(this)
                    }
                }
            }
        }
    }

    // Both Close and dismissal only clear the flag; the URL and label stay until the next
    // thumbnail tap overwrites them.
    if (showZoomDialog.value) {
        // Fit, not Crop, shows the whole poster inside the 320 by 480 dp box.
        AlertDialog(
            onDismissRequest = { showZoomDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showZoomDialog.value = false }) { Text("Close") }
            },
            title = { Text(zoomedPosterLabel.value ?: "") },
            text = {
                AsyncImage(
                    model = zoomedPosterUrl.value,
                    contentDescription = zoomedPosterLabel.value,
                    imageLoader = imageLoader,
                    modifier = Modifier.width(320.dp).height(480.dp),
                    contentScale = ContentScale.Fit
                )
            },
            containerColor = Color(0xFF1A1A1A),
            titleContentColor = Color.White
        )
    }

    // Reports exist only for catalogue movies; the snapshot also gives the launched lambda a
    // non-null movie.
    val reported = movie.value
    if (showReportDialog.value && reported != null) {
        ReportSelectionDialog(
            channelName = reported.name,
            remainingReports = reportManager.getRemainingReportsThisHour(apiService.getUsername() ?: ""),
            onReportSelected = { reportType ->
                isSubmittingReport = true
                scope.launch {
                    // Runs as a suspend call. When it returns, the flag is cleared, the picker
                    // closes and the result is stored, which opens the result dialog.
                    val result = reportManager.submitReport(
                        reportType = reportType,
                        channelId = streamId,
                        channelTitle = reported.name,
                        analyticsTracker = null,
                        contentType = "movie"
                    )
                    isSubmittingReport = false
                    showReportDialog.value = false
                    reportResult = result
                }
            },
            onDismiss = { showReportDialog.value = false },
            isSubmitting = isSubmittingReport
        )
    }

    // The when must cover every ReportResult case because it is used as a value, so adding a case
    // means adding a title, icon and colour here.
    reportResult?.let { result ->
        val (title, icon, color) = when (result) {
            is ReportResult.Success -> Triple("Thank You!", "✅", Color(0xFF4CAF50))
            is ReportResult.RateLimited -> Triple("Please Wait", "\u23F1\uFE0F", Color(0xFFFFA500))
            is ReportResult.NetworkError -> Triple("Connection Error", "📡", Color(0xFFFF5252))
            is ReportResult.ServerError -> Triple("Server Error", "\u26A0\uFE0F", Color(0xFFFF9800))
            is ReportResult.AuthError -> Triple("Authentication Error", "🔒", Color(0xFFFF5252))
        }
        // Dismissing clears reportResult, which removes this dialog on the next composition.
        ReportResultDialog(
            title = title,
            message = result.message,
            icon = icon,
            iconColor = color,
            onDismiss = { reportResult = null }
        )
    }
}
