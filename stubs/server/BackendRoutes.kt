// STAND-IN (part of BackendStandIn, replacing the operator's backend): the route table and its handlers, for the paths
// the app's code names (among them the route health check, live servers, reports, error reports, version check and
// speed test) and the poster URLs the stand-in hands out. Not part of the app.
package com.example.kayaliott.stubs.server

import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.stubs.server.BackendStandIn.HLS_PORT
import com.example.kayaliott.stubs.server.BackendStandIn.accessTokens
import com.example.kayaliott.stubs.server.BackendStandIn.devices
import com.example.kayaliott.stubs.server.BackendStandIn.loginHistory
import com.example.kayaliott.stubs.server.BackendStandIn.refreshTokens
import com.example.kayaliott.stubs.server.BackendStandIn.Token
import com.example.kayaliott.stubs.server.BackendStandIn.latestVersion
import com.example.kayaliott.stubs.server.BackendStandIn.minVersion
import com.example.kayaliott.stubs.server.BackendStandIn.newToken
import com.example.kayaliott.stubs.server.BackendStandIn.reports
import com.example.kayaliott.stubs.server.BackendStandIn.shortsSessions
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

private val d get() = BackendStandIn.data
private fun now() = System.currentTimeMillis()
private fun iso(ms: Long = now()) = Instant.ofEpochMilli(ms).toString()
private const val REPORTS_PER_HOUR = 5

internal val routes = listOf(
    // Main API
    Route("api", "GET", Regex.escape(ServerConfig.HEALTH_CHECK_PATH)) { ok("status" to "ok", "server_time" to now() / 1000) },
    Route("api", "POST", "/api/v1/auth/login", ::login),
    Route("api", "POST", "/api/v1/auth/refresh", ::refresh),
    Route("api", "GET", "/api/v1/auth/login-history") { r ->
        authed(r) { a, _ ->
            val all = loginHistory[a.username].orEmpty().reversed()
            ok("history" to all.take(r.int("limit", 10)), "total" to all.size)
        }
    },
    Route("api", "GET", "/api/v1/auth/devices") { r ->
        authed(r) { a, t ->
            val list = devices[a.username]?.values.orEmpty().map { it + ("is_current" to (it["device_id"] == t.deviceId)) }
            ok("devices" to list, "total" to list.size, "max_connections" to a.maxConnections)
        }
    },
    Route("api", "DELETE", "/api/v1/auth/devices/([^/]+)", ::revokeDevice),
    Route("api", "GET", "/api/v1/content/(live|movies|series)/categories") { r ->
        authed(r) { _, _ ->
            val (cats, items) = when (r.g(1)) { "live" -> d.liveCategories to d.live; "movies" -> d.movieCategories to d.movies; else -> d.seriesCategories to d.series }
            // models.Category under both of its spellings (category_id / id, category_name / name, count / movieCount)
            val list = cats.map { c ->
                val n = items.count { it.s("category_id") == c.s("category_id") }
                c.with("id" to c.s("category_id"), "name" to c.s("category_name"), "count" to "$n", "movieCount" to "$n", "channelCount" to n)
            }
            ok("categories" to list, "total" to list.size)
        }
    },
    Route("api", "GET", "/api/v1/content/live/streams") { r -> authed(r) { _, _ -> content(r, d.live) { liveItem(r, it) } } },
    Route("api", "GET", "/api/v1/content/movies") { r -> authed(r) { _, _ -> content(r, d.movies) { movieItem(r, it) } } },
    Route("api", "GET", "/api/v1/content/series") { r -> authed(r) { _, _ -> content(r, d.series) { seriesItem(r, it) } } },
    Route("api", "GET", "/api/v1/content/movies/(\\d+)/metadata") { r ->
        authed(r) { _, _ ->
            val m = d.movie(r.g(1).toInt()) ?: return@authed fail(404, "Movie not found")
            ok("data" to movieItem(r, m).with("backdrop_url" to poster(r, "backdrop", m.i("stream_id")!!)))
        }
    },
    Route("api", "GET", "/api/v1/search") { r ->
        authed(r) { _, _ ->
            val q = r.param("q") ?: return@authed fail(400, "Missing q")
            fun List<JsonObject>.hits(key: String) = filter { it.s(key)!!.contains(q, ignoreCase = true) }
            ok("results" to mapOf(
                "live" to d.live.hits("name").map { liveItem(r, it) },
                "movies" to d.movies.hits("name").map { movieItem(r, it) },
                "series" to d.series.hits("name").map { seriesItem(r, it) }
            ))
        }
    },
    Route("api", "GET", "/api/v1/notifications") { r ->
        authed(r) { a, _ ->
            val forced = a.username in BackendStandIn.forceLogoutUsers
            ok("data" to mapOf(
                "notifications" to (d.notifications.getAsJsonArray(a.username) ?: JsonArray()), "force_logout" to forced,
                "logout_reason" to (if (forced) d.logoutReason else null),
                "user_status" to mapOf("status" to a.status, "days_remaining" to a.daysRemaining, "expires_at" to iso(a.expiry * 1000))
            ))
        }
    },
    Route("api", "GET", "/api/v1/live/servers") { r ->
        authed(r) { _, _ ->
            ok("servers" to d.liveServers.map {
                mapOf("server_id" to it.s("server_id"), "name" to it.s("name"), "base_url" to "http://${r.host}",
                    "ports" to it.ints("ports"), "priority" to it.i("priority"))
            })
        }
    },
    Route("api", "POST", "/api/v1/reports", ::report),
    Route("api", "POST", "/api/v1/errors") { r ->
        val body = r.json ?: return@Route fail(400, "Invalid JSON")
        BackendStandIn.errorReports.add(body)
        ok()
    },
    Route("api", "POST", "/api/v1/analytics/heartbeat") { r ->
        authed(r) { _, _ ->
            val body = r.json ?: return@authed fail(400, "Invalid JSON")
            BackendStandIn.heartbeats.add(body)
            ok()
        }
    },
    Route("api", "GET", "/api/v1/app/version") { r ->
        val current = r.param("version") ?: return@Route fail(400, "Missing version")
        val latest = latestVersion
        ok("latest_version" to latest, "min_version" to minVersion,
            "download_url" to "${r.url(ServerConfig.API_PORT)}/downloads/KayaliOTT-v$latest.apk",
            "release_notes" to d.app.s("release_notes"), "update_available" to (compareVersions(latest, current) > 0),
            "mandatory" to (compareVersions(current, minVersion) < 0))
    },

    // Streaming server, live servers, HLS manager
    Route("stream,live", "GET", "/live/([^/]+)/([^/]+)/(\\d+)\\.ts") { r ->
        creds(r) ?: if (d.live.any { it.i("stream_id") == r.g(3).toInt() }) media("ts") else fail(404, "Channel not found")
    },
    Route("stream", "GET", "/movie/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)") { r ->
        creds(r) ?: if (r.g(3).toInt() in d.vodIds) media(r.g(4)) else fail(404, "Movie not found")
    },
    Route("stream", "GET", "/series/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)") { r ->
        creds(r) ?: if (r.g(3).toInt() in d.episodeIds) media(r.g(4)) else fail(404, "Episode not found")
    },
    Route("stream,hls", "GET", "/hls/movie/(\\d+)/([^/]+)/([^/]+)/([\\w.-]+)", ::hls),
    Route("hls", "GET", "/check/(\\d+)") { r ->
        val id = r.g(1).toInt()
        val audio = d.hlsMovies[id]?.objs("audio") ?: return@Route fail(404, "Movie not found")
        val port = if (audio.size > 1) HLS_PORT else ServerConfig.STREAMING_PORT
        json(200, mapOf("movie_id" to id, "use_port" to port, "multi_audio" to (audio.size > 1), "audio_tracks" to audio.size,
            "languages" to audio.map { it.s("language") }, "playback_url" to "${r.url(port)}/hls/movie/$id/{username}/{password}/master.m3u8"))
    },

    // Fresh Movies
    Route("fresh", "GET", "/api/movies/list") { r ->
        val p = Page(d.fresh, r)
        ok("data" to p.items.map { m ->
            val id = m.i("movie_id")!!
            m.with("poster_url" to poster(r, "fresh", id), "stream_url" to "${r.url(ServerConfig.FRESH_MOVIES_PORT)}/movies/$id.mp4")
        }, "pagination" to mapOf("page" to p.page, "limit" to p.limit, "total_movies" to p.total, "total_pages" to p.pages,
            "has_next" to p.hasNext, "has_prev" to (p.page > 1)))
    },
    Route("fresh", "GET", "/movies/(\\d+)\\.mp4") { r ->
        if (d.fresh.any { it.i("movie_id") == r.g(1).toInt() }) media("mp4") else fail(404, "Movie not found")
    },

    // MegaOTT. /api/movies/list has one shape, data[] + total, which getMegaottMoviesList reads and
    // MegaottMovieDetailsCallback (for getMegaottMovieDetails) reads too, so its items also carry the fields that
    // callback reads.
    Route("megaott", "GET", "/api/categories") { _ ->
        ok("categories" to d.megaottCategories.map { c -> c.with("movie_count" to d.megaott.count { it.s("category_id") == c.s("category_id") }) })
    },
    Route("megaott", "GET", "/api/movies/list") { r ->
        val p = Page(d.megaott.filter { r.param("category_id") == null || it.s("category_id") == r.param("category_id") }, r, "per_page")
        ok("data" to p.items.map { it.with("stream_icon" to poster(r, "megaott", it.i("stream_id")!!)) }, "total" to p.total, "page" to p.page, "per_page" to p.limit)
    },

    // Multi-language movies
    Route("multilang", "GET", "/multilang/stats") { _ ->
        ok("total_movies" to d.multilang.size, "total_categories" to d.multilangCategories.size, "last_updated" to iso(),
            "stats" to mapOf("total_movies" to d.multilang.size, "total_categories" to d.multilangCategories.size))
    },
    Route("multilang", "GET", "/multilang/categories") { _ ->
        ok("total_count" to d.multilangCategories.size, "categories" to d.multilangCategories.map { c ->
            c.with("movie_count" to d.multilang.count { it.i("category_id") == c.i("category_id") })
        })
    },
    Route("multilang", "GET", "/multilang/movies") { r ->
        val cat = r.param("category_id")?.toIntOrNull()
        val p = Page(d.multilang.filter { cat == null || it.i("category_id") == cat }, r, default = 20)
        ok("total_count" to p.total, "page" to p.page, "limit" to p.limit, "pages" to p.pages, "movies" to p.items.map { m ->
            val id = m.i("id")!!
            m.with("category_name" to d.multilangCategories.find { it.i("category_id") == m.i("category_id") }?.s("category_name"),
                "poster_url" to poster(r, "multilang", id), "backdrop_url" to poster(r, "backdrop", id), "audio_tracks" to m.objs("audio").size,
                "stream_url" to "${r.url(ServerConfig.STREAMING_PORT)}/movie/{username}/{password}/$id.mkv")
        })
    },

    // Series registry, providers (known by the port the request came to) and GeoSeries (all providers together)
    Route("registry", "GET", "/api/providers") { r ->
        ok("providers" to d.providers.map {
            val url = r.url(it.i("port")!!)
            mapOf("name" to it.s("name"), "code" to it.s("code"), "status" to it.s("status"), "apiBaseUrl" to url, "api_base_url" to url)
        }, "total" to d.providers.size)
    },
    Route("registry", "GET", "/api/providers/health") { _ ->
        json(200, mapOf("healthyProviders" to d.providers.count { it.i("port") in BackendStandIn.ports }, "totalProviders" to d.providers.size))
    },
    Route("geo,provider", "GET", "/api/categories|/series/categories") { r ->
        val code = providerCode(r)
        val list = d.seriesCategories.filter { code == null || it.s("provider_code") == code }.map { c ->
            c.with("series_count" to d.series.count { it.s("category_id") == c.s("category_id") }, "display_name" to "${c.s("category_name")} (${d.providers.find { it.s("code") == c.s("provider_code") }?.s("name")})")
        }
        ok("categories" to list, "total" to list.size)
    },
    Route("geo,provider", "GET", "/api/category/([^/]+)/series|/series") { r ->
        val cat = r.g(1).ifEmpty { r.param("category_id") } ?: return@Route fail(400, "Missing category_id")
        val code = d.seriesCategory(cat)?.s("provider_code")
        if (code == null || providerCode(r).let { it != null && it != code }) return@Route fail(404, "Category not found")
        val p = Page(d.series.filter { it.s("category_id") == cat }, r, default = 50)
        ok("series" to p.items.map { geoSeries(r, d, it) }, "pagination" to p.pagination())
    },
    Route("geo,provider", "GET", "(?:/api)?/series/(\\d+)/episodes") { r ->
        val code = providerCode(r)
        val s = d.series.find { it.i("id") == r.g(1).toInt() && (code == null || d.providerOf(it) == code) }
        if (s == null) fail(404, "Series not found") else episodesResponse(r, d, s)
    },

    // Shorts
    Route("shorts", "GET", "/health") { r ->
        json(200, mapOf("status" to "ok", "service" to "shorts-api", "port" to r.port, "active_shorts" to d.shorts.size,
            "active_users_now" to shortsSessions.values.filter { it.endedAt == null }.map { it.userId }.toSet().size))
    },
    Route("shorts", "POST", "/session/start") { r ->
        val user = r.json?.s("user_id")?.takeIf { it.isNotEmpty() } ?: return@Route fail(400, "Missing user_id")
        val s = ShortsSession(user, newToken().take(16), now())
        shortsSessions[s.sessionId] = s
        ok("session_id" to s.sessionId, "started_at" to iso(s.startedAt))
    },
    Route("shorts", "POST", "/session/end") { r ->
        val s = shortsSessions[r.json?.s("session_id") ?: ""]
        if (s == null || s.userId != r.json?.s("user_id")) return@Route fail(404, "Session not found")
        s.endedAt = s.endedAt ?: now()
        ok("session_id" to s.sessionId, "duration_seconds" to (s.endedAt!! - s.startedAt) / 1000)
    },
    Route("shorts", "GET", "/shorts/feed") { r ->
        session(r.param("user_id"), r.param("session_id")) ?: return@Route fail(401, "Invalid or ended session")
        if (BackendStandIn.shortsFeedFailing) return@Route fail(200, "Feed temporarily unavailable")
        val p = Page(d.shorts, r, default = 10)
        ok("feed" to p.items.map { shortItem(r, it) }, "pagination" to mapOf("page" to p.page, "limit" to p.limit, "has_more" to p.hasNext),
            "global_settings" to d.shortsSettings)
    },
    Route("shorts", "GET", "/shorts/(\\d+)/stream\\.m3u8") { r ->
        session(r.param("user_id"), r.param("session_id")) ?: return@Route fail(401, "Invalid or ended session")
        val s = d.shorts.find { it.i("id") == r.g(1).toInt() } ?: return@Route fail(404, "Short not found")
        val seconds = s.d("duration") ?: 30.0
        val count = Math.ceil(seconds / 6).toInt()
        ok("short_id" to s.i("id"), "segment_count" to count, "duration" to "%.1f".format(java.util.Locale.US, seconds),
            "segments" to (0 until count).map { "segment_%03d.ts".format(it) }, "message" to "$count segments of up to 6 s")
    },
    Route("shorts", "GET", "/shorts/(\\d+)/stream\\.mp4") { r ->
        session(r.param("user_id"), r.param("session_id")) ?: return@Route fail(401, "Invalid or ended session")
        if (d.shorts.any { it.i("id") == r.g(1).toInt() }) media("mp4") else fail(404, "Short not found")
    },
    Route("shorts", "POST", "/events/track") { r ->
        val body = r.json ?: return@Route fail(400, "Invalid JSON")
        if (body.s("event_type") == null) return@Route fail(400, "Missing event_type")
        session(body.s("user_id"), body.s("session_id")) ?: return@Route fail(401, "Invalid or ended session")
        BackendStandIn.shortsEvents.add(body)
        ok()
    },

    // Poster proxy and speed test
    Route("poster", "GET", "/.+") { r -> Resp(200, "image/png", posterPng(r.path)) },
    Route("speed", "GET", Regex.escape(ServerConfig.SPEED_TEST_FILE_PATH)) { Resp(200, "application/octet-stream", speedFile) },
)

// ---- handlers ----

private fun login(r: Req): Resp {
    val b = r.json ?: return fail(400, "Invalid JSON")
    val username = b.s("username") ?: return fail(400, "Missing username")
    val deviceId = b.s("device_id") ?: "unknown"
    val info = b.getAsJsonObject("device_info") ?: JsonObject()
    val a = d.users[username]
    // Refused logins answer 200 with success=false: the app shows the error of a 2xx reply, and only the code of others.
    val outcome = when {
        a == null || a.password != b.s("password") -> fail(200, "Invalid username or password")
        a.expired -> fail(200, "Account expired")
        else -> null
    }
    if (a != null) {
        loginHistory.computeIfAbsent(username) { java.util.Collections.synchronizedList(mutableListOf()) }.add(mapOf(
            "device_id" to deviceId, "device_name" to info.s("model"), "os" to info.s("os"), "app_version" to info.s("app_version"),
            "ip_address" to r.remote, "login_time" to iso(), "success" to (outcome == null)
        ))
    }
    if (outcome != null) return outcome
    devices.computeIfAbsent(username) { ConcurrentHashMap() }[deviceId] = mapOf("device_id" to deviceId,
        "device_name" to info.s("model"), "manufacturer" to info.s("manufacturer"), "os" to info.s("os"),
        "app_version" to info.s("app_version"), "last_login" to iso(), "last_ip" to r.remote)
    return issueTokens(a!!, deviceId, "user" to a.info())
}

private fun issueTokens(a: Account, deviceId: String, vararg extra: Pair<String, Any?>): Resp {
    val access = newToken()
    val refresh = newToken()
    val lifetime = BackendStandIn.tokenLifetimeSeconds
    accessTokens[access] = Token(a.username, deviceId, now() + lifetime * 1000L)
    refreshTokens[refresh] = Token(a.username, deviceId, now() + 30 * 86400_000L)
    return ok("access_token" to access, "refresh_token" to refresh, "expires_in" to lifetime, "token_type" to "Bearer", *extra)
}

private fun refresh(r: Req): Resp {
    val t = refreshTokens.remove(r.json?.s("refresh_token") ?: "")
    if (t == null || t.expiresAt <= now()) return fail(401, "Invalid or expired refresh token")
    val a = d.users[t.username] ?: return fail(401, "Invalid or expired refresh token")
    if (a.expired) return fail(403, "Account expired")
    return issueTokens(a, t.deviceId)
}

private fun revokeDevice(r: Req): Resp = authed(r) { a, _ ->
    val id = r.g(1)
    devices[a.username]?.remove(id) ?: return@authed fail(404, "Device not found")
    listOf(accessTokens, refreshTokens).forEach { m -> m.entries.removeIf { it.value.username == a.username && it.value.deviceId == id } }
    ok("message" to "Device revoked", "device_id" to id)
}

private fun report(r: Req): Resp = authed(r) { a, _ ->
    if (BackendStandIn.reportsFailing) return@authed fail(503, "Report service unavailable")
    val body = r.json ?: return@authed fail(400, "Invalid JSON")
    if (body.s("report_type") == null) return@authed fail(400, "Missing report_type")
    val times = BackendStandIn.reportTimes.computeIfAbsent(a.username) { mutableListOf() }
    val remaining = synchronized(times) {
        times.removeIf { it < now() - 3600_000L }
        if (times.size >= REPORTS_PER_HOUR) return@authed fail(429, "Report limit reached: $REPORTS_PER_HOUR reports per hour")
        times.add(now())
        REPORTS_PER_HOUR - times.size
    }
    val id = synchronized(reports) {
        val copy = body.deepCopy().apply { addProperty("username", a.username); addProperty("report_id", reports.size + 1) }
        reports.add(copy)
        reports.size
    }
    ok("message" to "Report received", "report_id" to id, "remaining_reports" to remaining)
}

private fun hls(r: Req): Resp {
    creds(r, 2)?.let { return it }
    val m = d.hlsMovies[r.g(1).toInt()] ?: return fail(404, "Movie not found")
    val audio = m.objs("audio")
    val file = r.g(4)
    val seconds = (m.i("duration") ?: 90) * 60
    val segments = (seconds + 9) / 10
    val tracks = listOf("video") + audio.map { "audio_${it.s("language")}" }
    val segment = Regex("(\\w+?)_(\\d+)\\.ts").matchEntire(file)
    return when {
        file == "master.m3u8" -> m3u8(buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            val multi = audio.size > 1
            if (multi) audio.forEachIndexed { n, a ->
                append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"${a.s("name")}\",LANGUAGE=\"${a.s("language")}\",")
                append("DEFAULT=${if (n == 0) "YES" else "NO"},AUTOSELECT=YES,URI=\"audio_${a.s("language")}.m3u8\"\n")
            }
            append("#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720${if (multi) ",AUDIO=\"audio\"" else ""}\nvideo.m3u8\n")
        })
        file.endsWith(".m3u8") && file.removeSuffix(".m3u8") in tracks -> m3u8(buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            for (n in 0 until segments) append("#EXTINF:${minOf(10, seconds - n * 10)}.000,\n${file.removeSuffix(".m3u8")}_$n.ts\n")
            append("#EXT-X-ENDLIST\n")
        })
        segment != null && segment.groupValues[1] in tracks && segment.groupValues[2].toInt() < segments -> media("ts")
        else -> fail(404, "Not found")
    }
}

// ---- helpers ----

/** Runs [f] with the account and token of the request's Bearer token, or answers 401. */
private inline fun authed(r: Req, f: (Account, Token) -> Resp): Resp {
    val t = r.bearer?.let { accessTokens[it] }?.takeIf { it.expiresAt > now() } ?: return fail(401, "Invalid or expired token")
    return f(d.users[t.username] ?: return fail(401, "Invalid or expired token"), t)
}

private fun account(username: String?, password: String?) = d.users[username]?.takeIf { it.password == password && !it.expired }

/** 401 unless the path's username (group [at]) and password (group at + 1) belong to an active account. */
private fun creds(r: Req, at: Int = 1): Resp? = if (account(r.g(at), r.g(at + 1)) == null) fail(401, "Invalid credentials") else null

private fun session(userId: String?, sessionId: String?) =
    shortsSessions[sessionId ?: ""]?.takeIf { it.userId == userId && it.endedAt == null }

private fun content(r: Req, all: List<JsonObject>, shape: (JsonObject) -> Any): Resp {
    val p = Page(all.filter { r.param("category_id") == null || it.s("category_id") == r.param("category_id") }, r)
    return ok("data" to p.items.map(shape), "pagination" to p.pagination())
}

private fun providerCode(r: Req) = d.providers.find { it.i("port") == r.port }?.s("code")

/** ShortItem. */
private fun shortItem(r: Req, s: JsonObject): JsonObject {
    val id = s.i("id")!!
    val m = s.i("movie_id")?.let { d.movie(it) }
    val mp4 = "${r.url(r.port)}/shorts/$id/stream.mp4?user_id=${r.param("user_id")}&session_id=${r.param("session_id")}"
    val brand = d.shortsSettings.s("share_branding_text")
    return s.with(
        "year" to m?.i("year"), "genre" to m?.s("genre"), "poster_url" to poster(r, "shorts", id), "streams" to mapOf("mp4" to mp4),
        "movie" to m?.let { mapOf("id" to it.i("stream_id"), "title" to it.s("name"), "year" to it.i("year"), "genre" to it.s("genre"), "rating" to it.s("rating")) },
        "share_text" to "${s.s("title")} - $brand", "share_url" to d.shortsSettings.s("app_download_url"), "branding_text" to brand, "share_video_url" to mp4
    )
}

internal fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (n in 0 until maxOf(x.size, y.size)) x.getOrElse(n) { 0 }.compareTo(y.getOrElse(n) { 0 }).let { if (it != 0) return it }
    return 0
}

private fun m3u8(text: String) = Resp(200, "application/vnd.apple.mpegurl", text.toByteArray())

/** A small media body: MPEG-TS null packets, or an MP4 / Matroska header followed by padding. */
private fun media(ext: String): Resp = when (ext) {
    "ts" -> Resp(200, "video/mp2t", ByteArray(188 * 64) { if (it % 188 == 0) 0x47 else if (it % 188 == 1) 0x1F else -1 })
    "mkv" -> Resp(200, "video/x-matroska", byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) + ByteArray(8188))
    else -> Resp(200, "video/mp4", byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray() + ByteArray(8168))
}

private val posters = ConcurrentHashMap<String, ByteArray>()

/** A 60x90 PNG of one solid colour taken from the path. */
private fun posterPng(path: String): ByteArray = posters.getOrPut(path) {
    val img = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, 60, 90); dispose() }
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private val speedFile by lazy { ByteArray(ServerConfig.SPEED_TEST_FILE_SIZE.toInt()) }
