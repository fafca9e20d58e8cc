/*
 * Stand-in for the outside services that can't be reached here: the TMDB API (under /3), the
 * TMDB proxy (/proxy?path=...), the subtitles API (/subs) and the embed pages (/embed/...) with
 * their HLS streams (/stream/...). It runs on a free loopback port and computes every answer from
 * catalog.json beside this file (or a catalogue handed to it) and the request.
 */
package com.fenranix.tv.stubs

import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val catalog: JSONObject = loadCatalog()) : Dispatcher(), AutoCloseable {
    private val server = MockWebServer()

    /** Request targets (path and query) in the order they came, for runs that want to see them. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String

    init {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}"
    }

    override fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        requests.add(request.path ?: "")
        val params = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        val bearer = request.getHeader("Authorization")?.startsWith("Bearer ") == true
        val path = url.encodedPath
        val (code, type, body) = when {
            // Paths under /3 answer without any API key or bearer token, while TMDB answers such
            // requests with 401 and status code 7.
            path.startsWith("/3/") -> tmdb(path.removePrefix("/3"), params)
            path == "/proxy" -> if (!bearer) unauthorized() else {
                val target = params["path"] ?: ""
                tmdb(target.substringBefore('?'), params + parseQuery(target.substringAfter('?', "")))
            }
            path == "/subs" -> if (!bearer) unauthorized() else subtitles(params["id"] ?: "")
            path.startsWith("/embed/") -> embed(path.removePrefix("/embed/").split('/'))
            path.startsWith("/stream/") -> stream(path.removePrefix("/stream/"))
            else -> notFound()
        }
        return MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body)
    }

    private fun tmdb(path: String, params: Map<String, String>): Triple<Int, String, String> {
        val parts = path.trim('/').split('/')
        val movies by lazy { items("movies") }
        val series by lazy { items("series") }
        return when {
            path == "/trending/movie/week" || path == "/movie/popular" -> page(movies.sortedByDescending { it.optDouble("popularity") }, params)
            // Top rated is ordered by vote_count here, whereas TMDB orders this list by
            // vote_average.
            path == "/tv/top_rated" -> page(series.sortedByDescending { it.optInt("vote_count") }, params)
            path == "/discover/movie" -> page(discover(movies, params), params)
            path == "/search/movie" -> page(search(movies, "title", params["query"]), params)
            path == "/search/tv" -> page(search(series, "name", params["query"]), params)
            parts.size == 2 && parts[0] == "movie" -> detail(movies, parts[1], params)
            parts.size == 2 && parts[0] == "tv" -> detail(series, parts[1], params)
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" -> season(series, parts[1], parts[3])
            else -> notFound()
        }
    }

    private fun discover(movies: List<JSONObject>, params: Map<String, String>): List<JSONObject> {
        var found = movies.filter { movie ->
            matches(params["with_genres"], movie.optJSONArray("genre_ids")) &&
                matches(params["with_keywords"], movie.optJSONArray("keywords")) &&
                (params["with_original_language"]?.split('|')?.contains(movie.optString("original_language")) ?: true) &&
                (params["primary_release_date.gte"]?.let { movie.optString("release_date") >= it } ?: true) &&
                (params["vote_count.gte"]?.let { movie.optInt("vote_count") >= it.toInt() } ?: true)
        }
        val sort = params["sort_by"] ?: "popularity.desc"
        val field = sort.substringBefore('.')
        // A field whose value is not a number counts as 0.0, so a date sort does not sort by date
        // as TMDB does. For example, sort_by=release_date.desc leaves every key at 0.0 and only
        // reverses the filtered catalogue order.
        found = found.sortedBy { it.opt(field)?.toString()?.toDoubleOrNull() ?: 0.0 }
        return if (sort.endsWith(".desc")) found.reversed() else found
    }

    /** "a,b" asks for both ids, "a|b" for either. */
    private fun matches(wanted: String?, ids: JSONArray?): Boolean {
        if (wanted.isNullOrEmpty()) return true
        val held = (0 until (ids?.length() ?: 0)).map { ids!!.getInt(it).toString() }.toSet()
        return if ('|' in wanted) wanted.split('|').any { it in held } else wanted.split(',').all { it in held }
    }

    private fun search(items: List<JSONObject>, field: String, query: String?): List<JSONObject> {
        val words = query?.trim()?.lowercase() ?: return emptyList()
        if (words.isEmpty()) return emptyList()
        return items.filter { it.optString(field).lowercase().contains(words) }
    }

    private fun page(items: List<JSONObject>, params: Map<String, String>): Triple<Int, String, String> {
        val number = params["page"]?.toIntOrNull() ?: 1
        val results = JSONArray()
        items.drop((number - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { results.put(summary(it)) }
        return json(JSONObject().put("page", number).put("results", results)
            .put("total_results", items.size).put("total_pages", (items.size + PAGE_SIZE - 1) / PAGE_SIZE))
    }

    private fun summary(item: JSONObject) = JSONObject(item, item.keys().asSequence()
        .filter { it !in setOf("seasons", "genres", "keywords", "imdb_id", "revenue") }.toList().toTypedArray())

    private fun detail(items: List<JSONObject>, id: String, params: Map<String, String>): Triple<Int, String, String> {
        val item = items.find { it.optString("id") == id } ?: return notFound()
        val answer = summary(item)
        item.optJSONArray("genres")?.let { answer.put("genres", it) }
        if (item.has("title")) answer.put("imdb_id", item.optString("imdb_id"))
        item.optJSONArray("seasons")?.let { seasons ->
            val list = JSONArray()
            for (i in 0 until seasons.length()) {
                val s = seasons.getJSONObject(i)
                list.put(JSONObject(s, arrayOf("id", "name", "season_number", "poster_path"))
                    .put("episode_count", s.getJSONArray("episodes").length()))
            }
            answer.put("seasons", list)
        }
        if (params["append_to_response"]?.split(',')?.contains("external_ids") == true) {
            answer.put("external_ids", JSONObject().put("imdb_id", item.optString("imdb_id")))
        }
        return json(answer)
    }

    private fun season(series: List<JSONObject>, id: String, number: String): Triple<Int, String, String> {
        val seasons = series.find { it.optString("id") == id }?.optJSONArray("seasons") ?: return notFound()
        val season = (0 until seasons.length()).map { seasons.getJSONObject(it) }
            .find { it.optString("season_number") == number } ?: return notFound()
        return json(season)
    }

    private fun subtitles(imdbId: String): Triple<Int, String, String> {
        val held = catalog.optJSONObject("subtitles")?.optJSONArray(imdbId) ?: JSONArray()
        val answer = JSONArray()
        for (i in 0 until held.length()) {
            val entry = JSONObject(held.getJSONObject(i).toString())
            answer.put(entry.put("url", baseUrl + entry.getString("url")))
        }
        return Triple(200, "application/json", answer.toString())
    }

    /** movie/{imdbId} or tv/{tmdbId}/{season}/{episode}: a page whose video source is the stream. */
    private fun embed(parts: List<String>): Triple<Int, String, String> {
        val key = when {
            parts.size == 2 && parts[0] == "movie" && items("movies").any { it.optString("imdb_id") == parts[1] } -> parts[1]
            parts.size == 4 && parts[0] == "tv" && season(items("series"), parts[1], parts[2]).first == 200 ->
                "tv${parts[1]}-s${parts[2]}e${parts[3]}"
            else -> return notFound()
        }
        val html = """<!DOCTYPE html><html><head>
            |<script src="https://a.bestcontentfood.top/pop.js"></script>
            |<script src="$baseUrl/embed/player.js"></script></head>
            |<body><video id="player" src="$baseUrl/stream/$key/master.m3u8" autoplay></video>
            |<button class="play">Play</button></body></html>""".trimMargin()
        return Triple(200, "text/html", html)
    }

    /**
     * A master playlist with two video variants and an English subtitles rendition; its media
     * playlists are live ones that have no segments yet.
     */
    private fun stream(path: String): Triple<Int, String, String> {
        val playlist = when {
            path.endsWith("/master.m3u8") -> """#EXTM3U
                |#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",URI="subs_en.m3u8"
                |#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720,CODECS="avc1.64001f,mp4a.40.2",SUBTITLES="subs"
                |720p.m3u8
                |#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,CODECS="avc1.640028,mp4a.40.2",SUBTITLES="subs"
                |1080p.m3u8
                |""".trimMargin()
            path.endsWith(".m3u8") -> "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n"
            else -> return notFound()
        }
        return Triple(200, "application/vnd.apple.mpegurl", playlist)
    }

    private fun items(kind: String) = catalog.getJSONArray(kind).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun json(value: Any) = Triple(200, "application/json", value.toString())
    private fun notFound() = Triple(404, "application/json", """{"status_code":34,"status_message":"The resource you requested could not be found."}""")
    private fun unauthorized() = Triple(401, "application/json", """{"status_code":7,"status_message":"Invalid token."}""")

    companion object {
        private const val PAGE_SIZE = 20

        fun loadCatalog(): JSONObject = JSONObject(File(System.getProperty("user.dir"), "stubs/server/catalog.json").readText())

        private fun parseQuery(query: String): Map<String, String> =
            query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    }
}
