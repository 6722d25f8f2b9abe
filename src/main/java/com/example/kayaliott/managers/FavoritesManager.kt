/*
 * Stores favourite live channels and movies as two JSON lists in one private preferences file,
 * behind a lazily created singleton. Each add or remove reads the whole list through read, filters
 * out the matching id and writes the result back through write. Adding therefore keeps one entry
 * per id and moves a re-added item to the end. Each lookup reads and parses the stored JSON again.
 */
package com.example.kayaliott.managers

import android.content.Context
import android.util.Log
import com.example.kayaliott.models.StreamItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Favourite live channels and movies, kept as JSON lists in preferences. Live channels are kept
 * whole; movies by id, name and poster. The favourites tab lists them.
 */
class FavoritesManager private constructor(context: Context) {

    /** A favourite movie as the favourites tab shows it. */
    data class FavoriteMovie(val id: Int, val name: String, val posterUrl: String?)

    companion object {
        private const val PREFS_NAME = "kayali_favorites"
        private const val KEY_LIVE = "favorite_live_channels"
        private const val KEY_MOVIES = "favorite_movies"

        @Volatile
        private var instance: FavoritesManager? = null

        fun getInstance(context: Context): FavoritesManager {
            // Double-checked locking: the volatile field is first read without a lock, then
            // checked again inside synchronized so that two threads cannot each build an instance.
            // Only the application context is kept.
            return instance ?: synchronized(this) {
                instance ?: FavoritesManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getFavoriteLiveChannels(): List<StreamItem> = read(KEY_LIVE, object : TypeToken<List<StreamItem>>() {})

    fun getFavoriteMovies(): List<FavoriteMovie> = read(KEY_MOVIES, object : TypeToken<List<FavoriteMovie>>() {})

    fun isLiveChannelFavorited(streamId: Int): Boolean = getFavoriteLiveChannels().any { it.stream_id == streamId }

    fun isMovieFavorited(streamId: Int): Boolean = getFavoriteMovies().any { it.id == streamId }

    fun addLiveChannel(item: StreamItem) {
        // An already favourited channel is replaced, so it is listed once.
        write(KEY_LIVE, getFavoriteLiveChannels().filter { it.stream_id != item.stream_id } + item)
        Log.d("FavoritesManager", "Added live channel ${item.stream_id}")
    }

    fun addMovie(streamId: Int, name: String, posterUrl: String?) {
        // This uses the same replace-then-append step as addLiveChannel, so re-adding an id
        // updates its name and poster and moves it last.
        write(KEY_MOVIES, getFavoriteMovies().filter { it.id != streamId } + FavoriteMovie(streamId, name, posterUrl))
        Log.d("FavoritesManager", "Added movie $streamId")
    }

    fun removeLiveChannel(streamId: Int) {
        write(KEY_LIVE, getFavoriteLiveChannels().filter { it.stream_id != streamId })
        Log.d("FavoritesManager", "Removed live channel $streamId")
    }

    fun removeMovie(streamId: Int) {
        write(KEY_MOVIES, getFavoriteMovies().filter { it.id != streamId })
        Log.d("FavoritesManager", "Removed movie $streamId")
    }

    private fun <T> read(key: String, type: TypeToken<List<T>>): List<T> {
        val json = prefs.getString(key, null) ?: return emptyList()
        // A parse failure or a null result from Gson gives an empty list, so the next add or
        // remove replaces the unreadable JSON.
        return try {
            gson.fromJson(json, type.type) ?: emptyList()
        } catch (e: Exception) {
            Log.e("FavoritesManager", "Failed to parse $key: ${e.message}")
            emptyList()
        }
    }

    private fun write(key: String, list: List<Any>) {
        prefs.edit().putString(key, gson.toJson(list)).apply()
    }
}
