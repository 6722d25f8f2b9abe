// Stand-in for androidx.navigation.compose (as in Navigation.kt): shows the top entry of the back stack, keeps each
// entry's saveable state while it is on the stack, and pops the stack on back.
package androidx.navigation.compose

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

@Composable
fun rememberNavController(): NavHostController {
    val context = LocalContext.current
    // Kept with plain remember rather than saved state as in androidx, so a recreated composition
    // gets a new controller and back stack.
    return remember { NavHostController(context) }
}

fun NavGraphBuilder.composable(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    addDestination(NavDestination(route, arguments, content))
}

@Composable
fun NavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    builder: NavGraphBuilder.() -> Unit
) {
    // Runs once; androidx rebuilds the graph when startDestination changes.
    if (navController.destinations.isEmpty()) {
        navController.destinations = NavGraphBuilder().apply(builder).destinations
        navController.navigate(startDestination)
    }
    BackHandler(enabled = navController.backStack.size > 1) { navController.popBackStack() }
    val holder = rememberSaveableStateHolder()
    val entry = navController.backStack.lastOrNull() ?: return
    AnimatedContent(
        targetState = entry,
        modifier = modifier,
        transitionSpec = { EnterTransition.None togetherWith ExitTransition.None },
        label = "NavHost"
    ) { shown ->
        holder.SaveableStateProvider(shown.id) {
            shown.destination.content(this@AnimatedContent, shown)
        }
    }
}
