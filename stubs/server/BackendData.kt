// STAND-IN (part of BackendStandIn, replacing the operator's backend): the data file, read into memory, and the
// shapes the servers answer with. Not part of the app.
package com.example.kayaliott.stubs.server

import com.example.kayaliott.config.ServerConfig
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun JsonObject.v(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
internal fun JsonObject.s(k: String): String? = v(k)?.asString
internal fun JsonObject.i(k: String): Int? = v(k)?.asInt
internal fun JsonObject.d(k: String): Double? = v(k)?.asDouble
internal fun JsonObject.ints(k: String): List<Int> = getAsJsonArray(k)?.map { it.asInt } ?: emptyList()
internal fun JsonObject.objs(k: String): List<JsonObject> = getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()

/** A user of the data file; the expiry (unix seconds) is fixed at load from "days". */
internal class Account(o: JsonObject) {
    val username = o.s("username")!!
    val password = o.s("password")!!
    val pkg = o.s("package")
    val maxConnections = o.i("max_connections") ?: 1
    val forceLogout = o.v("force_logout")?.asBoolean == true
    private val dataStatus = o.s("status") ?: "active"
    var expiry = System.currentTimeMillis() / 1000 + (o.i("days") ?: 0) * 86400L

    val expired get() = expiry * 1000 <= System.currentTimeMillis()
    val status get() = if (expired) "expired" else dataStatus
    val daysRemaining get() = maxOf(0, Math.floorDiv(expiry - System.currentTimeMillis() / 1000 + 86399, 86400L).toInt())

    /** EnhancedUserInfo. */
    fun info() = mapOf(
        "username" to username, "package" to pkg, "expiry_date" to expiry.toString(), "max_connections" to maxConnections,
        "subscription_days_remaining" to daysRemaining, "status" to status
    )
}

internal class BackendData(root: JsonObject) {
    val users = root.objs("users").map { Account(it) }.associateBy { it.username }
    val logoutReason = root.s("logout_reason") ?: "Please login again."
    val notifications: JsonObject = root.getAsJsonObject("notifications") ?: JsonObject()
    val app: JsonObject = root.getAsJsonObject("app_version")
    val liveServers = root.objs("live_servers")
    val liveCategories = root.objs("live_categories")
    val live = expand(root, "live")
    val movieCategories = root.objs("movie_categories")
    val movies = expand(root, "movies")
    val fresh = expand(root, "fresh_movies")
    val megaottCategories = root.objs("megaott_categories")
    val megaott = expand(root, "megaott_movies")
    val multilangCategories = root.objs("multilang_categories")
    val multilang = expand(root, "multilang_movies")
    val providers = root.objs("series_providers")
    val seriesCategories = root.objs("series_categories")
    val series = expand(root, "series")
    val shortsSettings: JsonObject = root.getAsJsonObject("shorts_settings") ?: JsonObject()
    val shorts = expand(root, "shorts")

    /** Movies the HLS manager and the streaming server know: main catalogue and multi-language, by id. */
    val hlsMovies: Map<Int, JsonObject> = movies.associateBy { it.i("stream_id")!! } + multilang.associateBy { it.i("id")!! }
    val vodIds: Set<Int> = hlsMovies.keys + megaott.map { it.i("stream_id")!! }
    val episodeIds: Set<Int> by lazy { series.flatMap { s -> episodeNumbers(s).map { it.third } }.toSet() }

    fun movie(id: Int) = movies.find { it.i("stream_id") == id }
    fun seriesCategory(id: String) = seriesCategories.find { it.s("category_id") == id }
    fun providerOf(s: JsonObject) = seriesCategory(s.s("category_id")!!)?.s("provider_code")

    /** (season, episode, episode id) of a series: id = series id * 1000 + season * 100 + episode. */
    fun episodeNumbers(s: JsonObject): List<Triple<Int, Int, Int>> {
        val id = s.i("id")!!
        return (1..(s.i("seasons_count") ?: 1)).flatMap { season ->
            (1..(s.i("episodes_per_season") ?: 1)).map { e -> Triple(season, e, id * 1000 + season * 100 + e) }
        }
    }

    companion object {
        /** Expands {"repeat": N, ...} items: "{i}" in strings becomes 1..N, numeric "id"/"*_id" fields count up. */
        fun expand(root: JsonObject, key: String): List<JsonObject> = root.objs(key).flatMap { o ->
            val n = o.i("repeat") ?: return@flatMap listOf(o)
            (1..n).map { i ->
                JsonObject().also { c ->
                    o.entrySet().filter { it.key != "repeat" }.forEach { (k, v) ->
                        val p = v as? JsonPrimitive
                        c.add(k, when {
                            p != null && p.isString -> JsonPrimitive(p.asString.replace("{i}", "$i"))
                            p != null && p.isNumber && (k == "id" || k.endsWith("_id")) -> JsonPrimitive(p.asInt + i - 1)
                            else -> v
                        })
                    }
                }
            }
        }
    }
}

// ---- shapes the app reads (models named in the comments). Data items already use the app's field names; the
// servers add what is computed (URLs, counts, types).

/** The data item plus [extra] fields. */
internal fun JsonObject.with(vararg extra: Pair<String, Any?>): JsonObject =
    deepCopy().also { c -> extra.forEach { (k, v) -> c.add(k, gson.toJsonTree(v)) } }

internal fun poster(r: Req, kind: String, id: Any) = "${r.url(ServerConfig.POSTER_PORT)}/posters/$kind/$id.png"

/** StreamItem of a live channel. */
internal fun liveItem(r: Req, c: JsonObject) = c.with("stream_type" to "live", "stream_icon" to poster(r, "live", c.i("stream_id")!!))

/** StreamItem of a catalogue movie (with its metadata); include_validation=true adds omdb_found / validation_status. */
internal fun movieItem(r: Req, m: JsonObject) = m.with(
    "stream_type" to "movie", "stream_icon" to poster(r, "movie", m.i("stream_id")!!), "poster_url" to "/posters/movie/${m.i("stream_id")}.png"
).apply {
    if (r.param("include_validation") == "true") {
        addProperty("omdb_found", m.s("plot") != null)
        addProperty("validation_status", if (m.s("plot") != null) "VALID" else "PENDING")
    }
}

/** StreamItem of a series (main API lists and search). */
internal fun seriesItem(r: Req, s: JsonObject) = mapOf(
    "stream_id" to s.i("id"), "name" to s.s("name"), "stream_type" to "series", "stream_icon" to poster(r, "series", s.i("id")!!),
    "poster_url" to "/posters/series/${s.i("id")}.png", "category_id" to s.s("category_id"), "rating" to s.s("rating")
)

/** GeoSeries; category_id is "<provider>:<category>". */
internal fun geoSeries(r: Req, d: BackendData, s: JsonObject) = s.with(
    "series_id" to s.i("id"), "category_id" to "${d.providerOf(s)}:${s.s("category_id")}", "provider_code" to d.providerOf(s),
    "cover" to poster(r, "series", s.i("id")!!), "episodes_count" to d.episodeNumbers(s).size
)

/** GeoEpisodesResponse of a series. */
internal fun episodesResponse(r: Req, d: BackendData, s: JsonObject): Resp {
    val id = s.i("id")!!
    val episodes = d.episodeNumbers(s)
    val seasons = episodes.groupBy { it.first }.map { (season, eps) ->
        mapOf("season_number" to season, "name" to "Season $season", "episodes" to eps.map { (_, e, eid) ->
            mapOf("episode_id" to "$eid", "season_number" to season, "episode_number" to e, "title" to "${s.s("name")} S${season}E$e",
                "duration" to (s.i("episode_minutes") ?: 45) * 60, "container_extension" to "mp4",
                "stream_url" to "${r.url(ServerConfig.STREAMING_PORT)}/series/{username}/{password}/$eid.mp4")
        })
    }
    return ok("series_id" to id, "seasons" to seasons, "playback_note" to "Replace {username} and {password} in stream_url.",
        "series" to mapOf("id" to id, "series_id" to id, "name" to s.s("name"), "seasons_count" to seasons.size, "episodes_count" to episodes.size),
        "total_episodes" to episodes.size)
}

/** One page of a list: page / limit from the request (limit parameter [limitKey], default [default]). */
internal class Page<T>(all: List<T>, r: Req, limitKey: String = "limit", default: Int = 30) {
    val page = r.int("page", 1).coerceAtLeast(1)
    val limit = r.int(limitKey, default).coerceAtLeast(1)
    val total = all.size
    val pages = (total + limit - 1) / limit
    val hasNext = page * limit < total
    val items: List<T> = all.drop((page - 1) * limit).take(limit)

    /** models.Pagination. */
    fun pagination() = mapOf("page" to page, "limit" to limit, "total_items" to total, "total_pages" to pages, "has_next" to hasNext, "has_previous" to (page > 1))
}
