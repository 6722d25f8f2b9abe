// Stand-in for androidx.navigation (served only as an Android build for Android Compose, which can't be assembled here
// (Debian's aapt can't compile androidx.core's resources); the app runs on Compose desktop; the served desktop build
// has no NavController.context and gives arguments as SavedState, not the Bundle the routes read): a working router for
// string routes. It matches "a/{x}/{y}" patterns, decodes each path argument as Android's navigation does (Uri.decode),
// converts it by its NavType into the entry's Bundle, keeps the back stack and pops it on back.
package androidx.navigation

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

abstract class NavType<T>(val name: String) {
    abstract fun put(bundle: Bundle, key: String, value: String)

    companion object {
        val StringType: NavType<String?> = object : NavType<String?>("string") {
            override fun put(bundle: Bundle, key: String, value: String) = bundle.putString(key, value)
        }
        val IntType: NavType<Int> = object : NavType<Int>("integer") {
            override fun put(bundle: Bundle, key: String, value: String) = bundle.putInt(key, value.toInt())
        }
    }
}

class NavArgumentBuilder {
    var type: NavType<*> = NavType.StringType
}

class NamedNavArgument(val name: String, val type: NavType<*>)

fun navArgument(name: String, builder: NavArgumentBuilder.() -> Unit): NamedNavArgument =
    NamedNavArgument(name, NavArgumentBuilder().apply(builder).type)

/** One destination of the graph: its route pattern, argument types and content. */
class NavDestination(
    val route: String,
    val arguments: List<NamedNavArgument>,
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    private val segments = route.split('/')

    /** The arguments of [path] when it matches this route, else null. */
    fun match(path: String): Bundle? {
        val parts = path.split('/')
        if (parts.size != segments.size) return null
        val bundle = Bundle()
        segments.zip(parts).forEach { (pattern, part) ->
            if (pattern.startsWith("{") && pattern.endsWith("}")) {
                if (part.isEmpty()) return null
                val name = pattern.substring(1, pattern.length - 1)
                val type = arguments.firstOrNull { it.name == name }?.type ?: NavType.StringType
                try {
                    type.put(bundle, name, Uri.decode(part))
                } catch (e: NumberFormatException) {
                    return null
                }
            } else if (pattern != part) {
                return null
            }
        }
        return bundle
    }
}

class NavBackStackEntry internal constructor(val destination: NavDestination, val arguments: Bundle?, val id: String)

class NavGraphBuilder internal constructor() {
    internal val destinations = mutableListOf<NavDestination>()

    fun addDestination(destination: NavDestination) {
        destinations += destination
    }
}

class PopUpToBuilder {
    var inclusive: Boolean = false
}

class NavOptionsBuilder {
    internal var popUpToRoute: String? = null
    internal var popUpToId: Int? = null
    internal var inclusive = false

    fun popUpTo(route: String, popUpToBuilder: PopUpToBuilder.() -> Unit = {}) {
        popUpToRoute = route
        inclusive = PopUpToBuilder().apply(popUpToBuilder).inclusive
    }

    /** Id 0 stands for the graph itself: the whole back stack. */
    fun popUpTo(id: Int, popUpToBuilder: PopUpToBuilder.() -> Unit = {}) {
        popUpToId = id
        inclusive = PopUpToBuilder().apply(popUpToBuilder).inclusive
    }
}

open class NavController(val context: Context) {
    internal var destinations: List<NavDestination> = emptyList()
    internal val backStack = mutableStateListOf<NavBackStackEntry>()
    private var nextId = 0

    val currentBackStackEntry: NavBackStackEntry? get() = backStack.lastOrNull()

    fun getBackStackEntry(route: String): NavBackStackEntry = backStack.lastOrNull { it.destination.route == route }
        ?: throw IllegalArgumentException("No destination with route $route is on the back stack")

    fun navigate(route: String, builder: NavOptionsBuilder.() -> Unit = {}) {
        val (destination, args) = destinations.firstNotNullOfOrNull { d -> d.match(route)?.let { d to it } }
            ?: throw IllegalArgumentException("Navigation destination that matches route $route cannot be found")
        val options = NavOptionsBuilder().apply(builder)
        val popIndex = when {
            options.popUpToRoute != null -> backStack.indexOfLast { it.destination.route == options.popUpToRoute }
            options.popUpToId == 0 -> 0
            else -> -1
        }
        if (popIndex >= 0) {
            val keep = if (options.inclusive || options.popUpToId == 0) popIndex else popIndex + 1
            while (backStack.size > keep) backStack.removeAt(backStack.size - 1)
        }
        backStack += NavBackStackEntry(destination, args, "entry-${nextId++}")
    }

    fun popBackStack(): Boolean {
        if (backStack.isEmpty()) return false
        backStack.removeAt(backStack.size - 1)
        return true
    }
}

class NavHostController(context: Context) : NavController(context)
