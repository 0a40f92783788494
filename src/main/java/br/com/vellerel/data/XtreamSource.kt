/*
 * Talks to an Xtream Codes panel over HTTP and turns its JSON replies into the app's Catalog,
 * MovieInfo and Episode models. load first calls player_api.php with no action to check the login
 * and build the Account. It then fetches the three category lists and the three stream lists at
 * the same time and joins them into a Catalog. movieInfo and episodes are fetched on demand for
 * one item. Every request goes through api, which appends the encoded credentials, and playback
 * links come from streamUrl. The str, array and firstOf helpers turn blank or unexpected fields
 * into null or empty lists.
 */
package br.com.vellerel.data

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conta Xtream Codes via API `player_api.php`.
 * Stream fica em <base>/(live|movie|series)/<user>/<pass>/<id>.<ext>.
 */
class XtreamSource(server: String, private val user: String, private val pass: String) : Source {

    private val base = server.trim().trimEnd('/').let {
        if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it"
    }

    /**
     * The credentials are URL-encoded once here for query strings, while streamUrl puts the raw
     * user and pass into the path.
     */
    private val auth = "username=${enc(user)}&password=${enc(pass)}"

    private fun api(action: String? = null, extra: String = ""): String {
        // With a null action the request is the bare login call that returns user_info; extra must
        // already start with "&".
        val a = if (action == null) "" else "&action=$action"
        return Http.text("$base/player_api.php?$auth$a$extra")
    }

    fun streamUrl(type: String, id: String, ext: String) = "$base/$type/$user/$pass/$id.$ext"

    override suspend fun load(): Catalog = withContext(Dispatchers.IO) {
        // A reply without a user_info object is treated as a failed login, but a reply that is not
        // a JSON object makes the JSONObject constructor throw.
        val info = JSONObject(api()).optJSONObject("user_info")
        if (info == null || info.optInt("auth", 0) != 1) {
            throw IOException("Usuário ou senha inválidos")
        }
        // exp_date comes in seconds and is turned into milliseconds, so "1700000000" becomes
        // 1700000000000; a blank value or "0" gives null through str.
        val account = Account(
            expiresAt = str(info, "exp_date")?.toLongOrNull()?.times(1000),
            status = str(info, "status"),
            maxConnections = str(info, "max_connections")?.toIntOrNull(),
            trial = info.optString("is_trial") == "1",
        )

        // The six requests run in parallel inside coroutineScope, so if any of them throws, the
        // others are cancelled and load fails.
        coroutineScope {
            val liveCats = async { categories("get_live_categories") }
            val vodCats = async { categories("get_vod_categories") }
            val serCats = async { categories("get_series_categories") }

            val live = async {
                // Live channels always get a .ts link, and epgId ties each one to the XMLTV guide
                // listed in epgUrls.
                array(api("get_live_streams")).map {
                    val id = it.optString("stream_id")
                    Item(
                        id = id, name = it.optString("name"),
                        logo = str(it, "stream_icon"),
                        categoryId = it.optString("category_id"),
                        url = streamUrl("live", id, "ts"),
                        kind = Kind.LIVE, epgId = str(it, "epg_channel_id"),
                    )
                }
            }
            val vod = async {
                array(api("get_vod_streams")).map {
                    val id = it.optString("stream_id")
                    val name = it.optString("name")
                    // Falls back to mp4 when container_extension is blank, "null" or "0".
                    val ext = str(it, "container_extension") ?: "mp4"
                    Item(
                        id = id, name = name, logo = str(it, "stream_icon"),
                        categoryId = it.optString("category_id"),
                        url = streamUrl("movie", id, ext),
                        kind = Kind.MOVIE, rating = str(it, "rating"),
                        year = str(it, "year") ?: yearOf(name), added = it.optLong("added"),
                    )
                }
            }
            val series = async {
                array(api("get_series")).map {
                    val name = it.optString("name")
                    // Series get no URL of their own; the playable links come from episodes.
                    Item(
                        id = it.optString("series_id"), name = name,
                        logo = str(it, "cover"), categoryId = it.optString("category_id"),
                        url = null,
                        kind = Kind.SERIES, plot = str(it, "plot"),
                        rating = str(it, "rating"), genre = str(it, "genre"),
                        year = str(it, "releaseDate")?.take(4) ?: yearOf(name),
                        backdrop = firstOf(it, "backdrop_path"),
                        added = it.optLong("last_modified"),
                    )
                }
            }

            Catalog(
                live = Section(liveCats.await(), live.await()),
                movies = Section(vodCats.await(), vod.await()),
                series = Section(serCats.await(), series.await()),
                epgUrls = listOf("$base/xmltv.php?$auth"),
                account = account,
            )
        }
    }

    override suspend fun movieInfo(movie: Item): MovieInfo? = withContext(Dispatchers.IO) {
        // A reply with no info object gives null instead of an error.
        val info = JSONObject(api("get_vod_info", "&vod_id=${movie.id}")).optJSONObject("info")
            ?: return@withContext null
        MovieInfo(
            plot = str(info, "plot") ?: str(info, "description"),
            genre = str(info, "genre"),
            backdrop = firstOf(info, "backdrop_path"),
            duration = str(info, "duration"),
            year = str(info, "releasedate")?.take(4),
            rating = str(info, "rating"),
        )
    }

    override suspend fun episodes(series: Item): List<Episode> = withContext(Dispatchers.IO) {
        val data = JSONObject(api("get_series_info", "&series_id=${series.id}"))
        val out = mutableListOf<Episode>()

        fun add(season: Int, obj: JSONObject) {
            val info = obj.optJSONObject("info")
            out.add(
                Episode(
                    title = str(obj, "title") ?: "Episódio ${obj.optInt("episode_num")}",
                    season = obj.optInt("season", season),
                    number = obj.optInt("episode_num"),
                    url = streamUrl("series", obj.optString("id"), str(obj, "container_extension") ?: "mp4"),
                    logo = info?.let { str(it, "movie_image") } ?: series.backdrop ?: series.logo,
                    plot = info?.let { str(it, "plot") },
                )
            )
        }

        // "episodes" vem como objeto indexado pela temporada ou como array de temporadas
        when (val eps = data.opt("episodes")) {
            is JSONObject -> {
                val keys = eps.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Season keys that are not numbers fall back to season 1.
                    val season = key.toIntOrNull() ?: 1
                    val list = eps.optJSONArray(key) ?: continue
                    for (i in 0 until list.length()) list.optJSONObject(i)?.let { add(season, it) }
                }
            }
            is JSONArray -> for (s in 0 until eps.length()) {
                // In the array form, seasons are numbered by position, so index 0 is season 1.
                val list = eps.optJSONArray(s) ?: continue
                for (i in 0 until list.length()) list.optJSONObject(i)?.let { add(s + 1, it) }
            }
        }
        // Sorts by season, then episode number, so the order does not depend on the order of the
        // JSON keys.
        out.sortedWith(compareBy({ it.season }, { it.number }))
    }

    fun categories(action: String): List<Category> =
        array(api(action)).map { Category(it.optString("category_id"), it.optString("category_name")) }

    fun array(json: String): List<JSONObject> {
        // Any reply that is not an array, such as an error object, becomes an empty list, and
        // entries that are not objects are dropped.
        val a = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    fun str(o: JSONObject, key: String): String? =
        o.optString(key, "").takeIf { it.isNotBlank() && it != "null" && it != "0" }

    /**
     * backdrop_path may be an array of URLs or a single string; the first entry or the string is
     * used, and anything else gives null.
     */
    fun firstOf(o: JSONObject, key: String): String? = when (val v = o.opt(key)) {
        is JSONArray -> v.optString(0).ifBlank { null }
        is String -> v.ifBlank { null }
        else -> null
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
