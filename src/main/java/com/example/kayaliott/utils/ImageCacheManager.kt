package com.example.kayaliott.utils

import android.content.Context
import coil.ImageLoader

/**
 * One ImageLoader shared by every poster, so decoded images are kept across screens.
 */
object ImageCacheManager {
    @Volatile
    private var imageLoader: ImageLoader? = null

    fun getImageLoader(context: Context): ImageLoader =
        imageLoader ?: synchronized(this) { imageLoader ?: ImageLoader().also { imageLoader = it } }

    /** Drops the cached images (on logout). */
    fun clearCache(context: Context) {
        imageLoader?.clearCache()
    }
}
