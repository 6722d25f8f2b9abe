// Stand-in for Coil 2's coil.compose.AsyncImage (io.coil-kt:coil-compose, served only as an Android build for Android
// Compose, which can't be assembled here (Debian's aapt can't compile androidx.core's resources); the app runs on
// Compose desktop). It loads the URL through the given ImageLoader and draws it with Compose's Image once loaded; until
// then, and when loading fails, it draws nothing in the same space.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.ImageLoader

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val url = model?.toString()
    var bitmap by remember(url) { mutableStateOf(url?.let { imageLoader.cached(it) }) }
    LaunchedEffect(url) {
        if (url != null && bitmap == null) bitmap = imageLoader.load(url)
    }
    val loaded = bitmap
    if (loaded != null) {
        Image(bitmap = loaded, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    } else {
        Box(modifier)
    }
}
