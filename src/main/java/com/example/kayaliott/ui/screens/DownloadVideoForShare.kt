package com.example.kayaliott.ui.screens

import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Downloads the video at [url] into the app's cache folder, which the FileProvider shares
 * ("shared_videos" in res/xml/file_paths.xml), as [fileName]. [onProgress] gets the percentage
 * done whenever the size is known. Returns the file, or null when the download failed. It
 * blocks, so it runs off the main thread.
 */
internal fun downloadVideoForShare(
    context: Context,
    url: String,
    fileName: String,
    onProgress: (Int) -> Unit
): File? {
    val file = File(context.cacheDir, fileName)
    return try {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) {
                Log.e("ShortVideoCard", "Share download failed: ${response.code}")
                return null
            }
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
        }
        Log.d("ShortVideoCard", "Share video downloaded: ${file.name} (${file.length()} bytes)")
        file
    } catch (e: Exception) {
        Log.e("ShortVideoCard", "Share download error: ${e.message}")
        file.delete()
        null
    }
}
