// STAND-IN: the operator's backend servers (main API, streaming, HLS manager, Fresh Movies, MegaOTT, multi-language,
// GeoSeries, series registry and providers, shorts, poster proxy, speed test), which cannot be reached here. It binds
// 127.0.0.1 on the ServerConfig ports, answers from stubs/server/backend.json and is started in-process by the tests
// and the start. Not part of the app.
package com.example.kayaliott.stubs.server

import com.example.kayaliott.config.ServerConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Backend stand-in: one small generic router over the data file. Content endpoints check the Bearer token, stream
 * URLs check the credentials in the path, and everything the app posts is kept in the lists below for tests to read.
 */
object BackendStandIn {
    /** Lifetime of newly issued access tokens (expires_in); tests may lower it to see tokens expire. */
    @Volatile var tokenLifetimeSeconds = 14400

    /** Answer of the version check; loaded from the data file by start()/reset(). */
    @Volatile var latestVersion = ""
    @Volatile var minVersion = ""

    /** Users whose notifications carry force_logout = true (starts from the users' force_logout flags). */
    val forceLogoutUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** While true, POST /api/v1/reports answers 503. */
    @Volatile var reportsFailing = false

    /** While true, GET /shorts/feed answers 200 with the service's own failure body (success false). */
    @Volatile var shortsFeedFailing = false

    /** A request whose path and query contain a key is answered only once its latch is counted down (tests make replies cross). */
    val held = ConcurrentHashMap<String, CountDownLatch>()

    /** Bodies received, in arrival order (reports also get "username", "report_id"). */
    val reports = CopyOnWriteArrayList<JsonObject>()
    val errorReports = CopyOnWriteArrayList<JsonObject>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val shortsEvents = CopyOnWriteArrayList<JsonObject>()

    /** Shorts sessions by session id; endedAt is set by POST /session/end. */
    val shortsSessions = ConcurrentHashMap<String, ShortsSession>()

    /** The data file, relative to the project root (the working directory of tests). */
    var dataFile = File("stubs/server/backend.json")

    private val servers = mutableMapOf<Int, HttpServer>()
    private var executor: ExecutorService? = null
    internal val roles = mutableMapOf<Int, String>()
    internal lateinit var data: BackendData

    /** Bound ports, sorted (empty while stopped). */
    val ports: List<Int> get() = synchronized(this) { servers.keys.sorted() }

    /**
     * Binds every port; a second call while running does nothing. Robolectric gives each sandbox class loader its own
     * copy of this object, so starting one copy first closes the ports another copy holds (through a JVM-wide handle):
     * the recorded lists and tokens are those of the copy that started last.
     */
    @Synchronized
    fun start() {
        if (servers.isNotEmpty()) return
        (System.getProperties()[OWNER] as? Runnable)?.run()
        if (!::data.isInitialized) reset()
        roles.clear()
        with(ServerConfig) {
            roles.putAll(mapOf(API_PORT to "api", STREAMING_PORT to "stream", HLS_PORT to "hls", FRESH_MOVIES_PORT to "fresh",
                MEGAOTT_PORT to "megaott", MULTILANG_MOVIES_PORT to "multilang", GEO_SERIES_PORT to "geo",
                SERIES_REGISTRY_PORT to "registry", SHORTS_API_PORT to "shorts", POSTER_PORT to "poster", SPEEDTEST_PORT to "speed"))
        }
        data.providers.forEach { roles[it.i("port")!!] = "provider" }
        // A live server's "down_ports" are listed to the app but not bound.
        data.liveServers.forEach { s -> (s.ints("ports") - s.ints("down_ports").toSet()).forEach { roles.putIfAbsent(it, "live") } }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        executor = pool
        try {
            roles.keys.forEach { port ->
                val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                server.createContext("/") { ex -> handle(ex, port) }
                server.executor = pool
                server.start()
                servers[port] = server
            }
            System.getProperties()[OWNER] = release
        } catch (e: Exception) {
            stop()
            throw IllegalStateException("Backend stand-in could not bind its ports: ${e.message}", e)
        }
    }

    /** Closes every port. Recorded data and tokens stay until reset(). */
    @Synchronized
    fun stop() {
        System.getProperties().remove(OWNER, release)
        servers.values.forEach { it.stop(0) }
        servers.clear()
        executor?.shutdownNow()
        executor = null
    }

    /** Lets [username]'s subscription run out now: its logins and token refreshes are refused from then on. */
    fun expireAccount(username: String) {
        data.users.getValue(username).expiry = System.currentTimeMillis() / 1000 - 1
    }

    /** Reloads the data file, forgets tokens, devices, logins, sessions and recordings, and restores the vars. */
    @Synchronized
    fun reset() {
        data = BackendData(JsonParser.parseString(dataFile.readText()).asJsonObject)
        tokenLifetimeSeconds = 14400
        latestVersion = data.app.s("latest_version")!!
        minVersion = data.app.s("min_version")!!
        reportsFailing = false
        shortsFeedFailing = false
        held.clear()
        forceLogoutUsers.clear()
        forceLogoutUsers.addAll(data.users.values.filter { it.forceLogout }.map { it.username })
        listOf(reports, errorReports, heartbeats, shortsEvents).forEach { it.clear() }
        listOf(shortsSessions, accessTokens, refreshTokens, devices, loginHistory, reportTimes).forEach { it.clear() }
    }

    // ---- state kept by the handlers ----
    internal class Token(val username: String, val deviceId: String, val expiresAt: Long)

    internal val accessTokens = ConcurrentHashMap<String, Token>()
    internal val refreshTokens = ConcurrentHashMap<String, Token>()
    internal val devices = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>()
    internal val loginHistory = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    internal val reportTimes = ConcurrentHashMap<String, MutableList<Long>>()

    internal const val HLS_PORT = 18080
    private const val OWNER = "kayali.backend.stand-in.owner"
    private val release = Runnable { stop() }
    private val random = SecureRandom()
    internal fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---- router ----
    private fun handle(ex: HttpExchange, port: Int) {
        held.filterKeys { ex.requestURI.toString().contains(it) }.values.forEach { it.await(30, TimeUnit.SECONDS) }
        val resp = try {
            route(Req(ex, port))
        } catch (e: Exception) {
            fail(500, "Internal error: ${e.message}")
        }
        try {
            ex.responseHeaders.set("Content-Type", resp.type)
            val body = ex.requestMethod != "HEAD" && resp.bytes.isNotEmpty()
            ex.sendResponseHeaders(resp.status, if (body) resp.bytes.size.toLong() else -1)
            if (body) ex.responseBody.write(resp.bytes)
        } catch (_: Exception) {
            // The client went away.
        } finally {
            ex.close()
        }
    }

    private fun route(req: Req): Resp {
        val role = roles[req.port] ?: return fail(404, "Not found")
        var pathMatched = false
        for (r in routes) {
            if (role !in r.roles) continue
            val m = r.regex.matchEntire(req.path) ?: continue
            pathMatched = true
            if (r.method == req.method || (r.method == "GET" && req.method == "HEAD")) {
                req.groups = m.groupValues
                return r.handler(req)
            }
        }
        return if (pathMatched) fail(405, "Method not allowed") else fail(404, "Not found")
    }
}

/** A shorts session opened by POST /session/start. */
class ShortsSession(val userId: String, val sessionId: String, val startedAt: Long) {
    @Volatile var endedAt: Long? = null
}

/** One route: the port roles it serves (comma-separated), method, path pattern and handler. */
internal class Route(roles: String, val method: String, pattern: String, val handler: (Req) -> Resp) {
    val roles = roles.split(',').toSet()
    val regex = Regex(pattern)
}

internal class Resp(val status: Int, val type: String, val bytes: ByteArray)

internal class Req(ex: HttpExchange, val port: Int) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    var groups: List<String> = emptyList()
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Host the request came to (Host header without the port), used in every URL the stand-in returns. */
    val host: String = (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1").let { if (it.startsWith("[")) it.substringBefore("]") + "]" else it.substringBefore(':') }
    val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    val remote: String = ex.remoteAddress?.address?.hostAddress ?: ""
    private val bodyText: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val json: JsonObject? = runCatching { JsonParser.parseString(bodyText).asJsonObject }.getOrNull()

    fun g(i: Int) = groups[i]
    fun param(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun int(name: String, default: Int): Int = param(name)?.toIntOrNull() ?: default
    fun url(port: Int) = "http://$host:$port"
}

internal val gson = GsonBuilder().disableHtmlEscaping().create()

internal fun json(status: Int, body: Any): Resp = Resp(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
internal fun ok(vararg fields: Pair<String, Any?>): Resp = json(200, linkedMapOf("success" to true, *fields))
internal fun fail(status: Int, error: String): Resp = json(status, linkedMapOf("success" to false, "error" to error))

/** Starts the stand-in alone (for trying the app by hand); stop with Ctrl+C. */
fun main() {
    BackendStandIn.start()
    println("Backend stand-in listening on 127.0.0.1 ports ${BackendStandIn.ports}")
    Thread.currentThread().join()
}
