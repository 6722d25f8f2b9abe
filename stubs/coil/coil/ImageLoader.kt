// Stand-in for Coil 2's coil.ImageLoader (io.coil-kt:coil, served only as an Android build for Android Compose, which
// can't be assembled here (Debian's aapt can't compile androidx.core's resources); the app runs on Compose desktop). It
// fetches images with OkHttp, decodes them with Skia and keeps the decoded bitmaps in memory until clearCache() is
// called.
package coil

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap

class ImageLoader(private val client: OkHttpClient = OkHttpClient()) {
    private val memoryCache = ConcurrentHashMap<String, ImageBitmap>()

    /** Empties the in-memory cache. */
    fun clearCache() = memoryCache.clear()

    internal fun cached(url: String): ImageBitmap? = memoryCache[url]

    /** Loads and decodes [url] off the main thread; null when the request or the decoding fails. */
    internal suspend fun load(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val bytes = response.body?.bytes() ?: return@withContext null
                org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
                    .also { memoryCache[url] = it }
            }
        } catch (e: Exception) {
            null
        }
    }
}
