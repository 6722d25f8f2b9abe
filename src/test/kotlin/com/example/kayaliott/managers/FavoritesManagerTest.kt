/*
 * Adds a movie through the FavoritesManager singleton and checks that it is reported and listed
 * with its id, title and poster path. It then checks that removing it takes it out of both.
 */
package com.example.kayaliott.managers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {
    @Test
    fun movieAddedToFavouritesIsListedUntilRemoved() {
        val favorites = FavoritesManager.getInstance(RuntimeEnvironment.getApplication())
        favorites.addMovie(2001, "The Long Road", "posters/2001.jpg")
        assertTrue(favorites.isMovieFavorited(2001))
        assertEquals(
            FavoritesManager.FavoriteMovie(2001, "The Long Road", "posters/2001.jpg"),
            favorites.getFavoriteMovies().single { it.id == 2001 }
        )

        favorites.removeMovie(2001)
        assertFalse(favorites.isMovieFavorited(2001))
        assertTrue(favorites.getFavoriteMovies().none { it.id == 2001 })
    }
}
