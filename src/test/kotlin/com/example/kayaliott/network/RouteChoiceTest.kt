/*
 * Checks that RouteConnectionManager switches from its local route to its public route when the
 * local host stops answering, and that every base-URL getter then points at the public host. The
 * kayali.hosts system property supplies the host list, and each initialize reads it again. The
 * test first initializes with one host so the local route is current, then changes the property
 * and initializes a second time. The @After hook puts the single-host value back.
 */
package com.example.kayaliott.network

import com.example.kayaliott.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteChoiceTest {
    @After
    fun oneHostAgain() {
        // System properties last for the whole JVM, so without this reset a later test would still
        // see the two-host list set below.
        System.setProperty("kayali.hosts", "127.0.0.1")
    }

    @Test
    fun withTheLocalRouteUnreachableThePublicRouteIsChosenForEveryBaseUrl() = runBlocking {
        System.setProperty("kayali.hosts", "127.0.0.1")
        BackendStandIn.start()
        val routes = RouteConnectionManager.getInstance(RuntimeEnvironment.getApplication())
        routes.initialize()
        // This baseline shows that the local route wins with one host, so the later switch can
        // only come from the second initialize.
        assertEquals("route_1_local", routes.getCurrentRoute().id)

        // Local route on 127.0.0.2, where nothing listens; public route on the stand-in's 127.0.0.1
        System.setProperty("kayali.hosts", "127.0.0.2,127.0.0.1")
        routes.initialize()

        assertEquals("route_2_public", routes.getCurrentRoute().id)
        assertEquals(
            listOf(
                "http://127.0.0.1:9191", "http://127.0.0.1:8080", "http://127.0.0.1:3030", "http://127.0.0.1:6161",
                "http://127.0.0.1:18082", "http://127.0.0.1:8031", "http://127.0.0.1:8029", "http://127.0.0.1:8017/posters/1.png"
            ),
            listOf(
                routes.getApiBaseUrl(), routes.getStreamingBaseUrl(), routes.getFreshMoviesBaseUrl(), routes.getMegaottBaseUrl(),
                routes.getMultiLangMoviesBaseUrl(), routes.getGeoSeriesBaseUrl(), routes.getSeriesRegistryUrl(),
                routes.getFullImageUrl("/posters/1.png")
            )
        )
    }
}
