/*
 * Logs demo in and checks the order of the unified movie categories: fresh movies first,
 * multi-language second, then categories prefixed megaott_, then main categories that all carry a
 * count. For the first category and the first megaott_ one, it compares the count string with the
 * total items that the movie list reports.
 */
package com.example.kayaliott.api

import android.content.Context
import com.example.kayaliott.stubs.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnifiedMovieCategoriesTest {
    @Test
    fun listsFreshMultiLanguageMegaottAndMainCategoriesWithTheirCounts() {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.start()
        val context: Context = RuntimeEnvironment.getApplication()
        val api = ApiService(context)
        awaitCallback { cb -> api.login("demo", "demo123", cb) }.getOrThrow()

        val categories = awaitCallback { cb -> api.getUnifiedMovieCategories(forceRefresh = true, callback = cb) }
            .getOrThrow().categories
        assertEquals("fresh_movies", categories[0].category_id)
        assertEquals("Fresh Movies", categories[0].category_name)
        assertEquals("multilang_movies", categories[1].category_id)
        val megaott = categories.filter { it.category_id.startsWith("megaott_") }
        assertTrue(megaott.isNotEmpty())
        assertTrue((categories[1].count?.toInt() ?: 0) > 0)
        // Dropping the two leading entries and the megaott_ block assumes those megaott_
        // categories come right after the first two.
        val main = categories.drop(2 + megaott.size)
        assertTrue(main.isNotEmpty() && main.all { it.count != null })

        // Each virtual category's count is the number of movies its list holds
        for (category in listOf(categories[0], megaott[0])) {
            // The count is compared with the pagination total, not with the page size, so the
            // limit of 100 does not cap it.
            val page = awaitCallback { cb -> api.getMovies(limit = 100, categoryId = category.category_id, callback = cb) }.getOrThrow()
            assertEquals(category.count, page.pagination.total_items.toString())
        }
    }
}
