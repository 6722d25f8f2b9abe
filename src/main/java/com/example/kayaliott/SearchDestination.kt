/*
 * Hosts the search screen and routes a tapped result by its stream_type: movies open the movie
 * detail route, series show a toast, and anything else opens the live player. Movie arguments are
 * encoded in the form MovieDetailDestination decodes.
 */
package com.example.kayaliott

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.SearchScreen
import java.net.URLEncoder

internal class SearchDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SearchScreen(
            onBack = {
                navController.popBackStack()
            },
            onItemClick = { item ->
                when {
                    item.stream_type == "movie" -> {
                        val posterValue = if (item.stream_icon.isNullOrEmpty()) "none" else item.stream_icon.replace("/", "|")
                        val encodedPoster = URLEncoder.encode(posterValue, "UTF-8")
                        // A null or empty category is sent as "none", which the detail destination
                        // maps back to null.
                        val catValue = if (item.category_id.isNullOrEmpty()) "none" else item.category_id
                        val encodedCategoryId = URLEncoder.encode(catValue, "UTF-8")
                        navController.navigate("movie/${item.stream_id}/$encodedPoster/$encodedCategoryId")
                    }
                    item.stream_type == "series" -> {
                        // Series do not navigate anywhere; only a short toast with the item name
                        // is shown.
                        Toast.makeText(navController.context, "Series details coming soon: ${item.name}", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // Live stream
                        val encodedTitle = URLEncoder.encode(item.name, "UTF-8")
                        navController.navigate("livePlayer/${item.stream_id}/$encodedTitle")
                    }
                }
            }
        )
    }
}
