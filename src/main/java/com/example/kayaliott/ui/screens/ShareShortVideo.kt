/*
 * Downloads a short's video to a local file on the IO dispatcher and offers it through the system
 * share sheet with branding text. The file goes out as a FileProvider content URI with temporary
 * read permission, and the caller's downloading flag is cleared whatever the outcome.
 */
package com.example.kayaliott.ui.screens

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.kayaliott.api.ShortsApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareShortVideo(
    short: ShortsApiService.ShortItem,
    context: Context,
    shareBrandingText: String?,
    segmentUrls: MutableState<List<String>>,
    isShareDownloading: MutableState<Boolean>
) {
    try {
        // Fall back to the first stream segment when no dedicated share URL exists
        val url = short.shareVideoUrl
            ?: segmentUrls.value.firstOrNull()

        if (url != null) {
            val file = withContext(Dispatchers.IO) {
                // Spaces in the title become underscores in the file name, and the progress
                // callback does nothing.
                downloadVideoForShare(context, url, "KayaliTV_${short.title.replace(" ", "_")}.mp4") { }
            }

            // A null result or a missing file ends quietly, with no share sheet shown.
            if (file?.exists() == true) {
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                val brandingText = shareBrandingText ?: "Watch amazing movie shorts on KayaliTV!"
                Log.d("ShortVideoCard", "Share branding: $brandingText")

                val shareIntent = Intent(Intent.ACTION_SEND).also { intent ->
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.putExtra(Intent.EXTRA_TEXT, brandingText)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Check out \"${short.title}\" on KayaliTV!")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "Share video"))
            }
        }
    } catch (e: Exception) {
        // Any exception from the download or the share intent is logged here and not rethrown.
        Log.e("ShortVideoCard", "Share error: ${e.message}")
    } finally {
        // This runs on every path, so the busy indicator always resets.
        isShareDownloading.value = false
    }
}
