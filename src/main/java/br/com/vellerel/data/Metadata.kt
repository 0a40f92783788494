/*
 * Gathers movie and series metadata from several sources at once and keeps it in memory per item
 * key. `enrich` is the only method that fills the main cache. It runs TMDB, Xtream, IMDb/Cinemeta
 * and iTunes lookups concurrently, merges them field by field in a fixed precedence, stores the
 * result and bumps `version`. `get`, `enriched` and `enrichEpisodes` only read the caches, so they
 * show data only after `enrich` has finished for that item. `fetchImdb` also fills the per-episode
 * cache as a side effect.
 */
package br.com.vellerel.data

import androidx.compose.runtime.mutableIntStateOf
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Metadados de filmes e séries (NativaAPI/TMDB, Xtream, IMDb/Cinemeta, iTunes).
 *
 * Cache em memória por item, preenchido em background; a UI exibe quando chega e
 * recompõe via [version].
 */
object Metadata {
    /**
     * Keyed by `Item.key`. Nothing shown here removes entries, so once `enrich` stores a value,
     * later calls return it without fetching again.
     */
    val cache = ConcurrentHashMap<String, MovieInfo>()

    // sinopses de episódio por temporada (Cinemeta), pra séries
    private data class EpMeta(val title: String?, val plot: String?, val thumb: String?)
    /**
     * Maps a series key to (season, episode) → episode metadata. Only `fetchImdb` writes it, and
     * only for series whose Cinemeta video list yielded at least one valid entry.
     */
    private val epCache = ConcurrentHashMap<String, Map<Pair<Int, Int>, EpMeta>>()  // key série

    /**
     * Compose-observable counter. Reading `version` inside a composable subscribes it to cache
     * writes, because `enrich` increments it after each store.
     */
    private val versionState = mutableIntStateOf(0)
    var version: Int
        get() = versionState.intValue
        private set(v) { versionState.intValue = v }

    private val MARKS = Regex("\\p{M}+")
    /**
     * Lazy matching removes each bracketed group separately, so "Matrix (1999) [4K]" keeps the
     * text between the groups.
     */
    private val BRACKETS = Regex("\\[.*?]|\\(.*?\\)")
    private val TAGS = Regex(
        "\\b(4k|fhd|uhd|hd|sd|1080p|720p|h265|hevc|dublado|legendado|dual|nacional|cam|ts)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Drops a season suffix and everything after it. For example, "Dark - 2ª Temporada" becomes
     * "Dark ".
     */
    private val SEASON_SUFFIX = Regex("[-\u2013:|]+\\s*\\d+\\s*\u00aa?\\s*temporada.*", RegexOption.IGNORE_CASE)
    private val SPACES = Regex("\\s+")
    /**
     * Captures scheme plus host, then user, password and numeric stream id, from a path like
     * movie/user/pass/123.mkv. The "movie/" segment is optional.
     */
    private val XTREAM_MOVIE = Regex(
        "^(https?://[^/?#\\s]+)/(?:movie/)?([^/?#\\s]+)/([^/?#\\s]+)/(\\d+)\\.[a-z0-9]+",
        RegexOption.IGNORE_CASE,
    )

    fun get(item: Item): MovieInfo? = cache[item.key]

    /** Item com a sinopse/gênero/ano/nota/backdrop do cache de metadados. */
    fun enriched(item: Item?): Item? {
        item ?: return null
        val m = cache[item.key] ?: return item
        return item.copy(
            plot = item.plot ?: m.plot,
            genre = item.genre ?: m.genre,
            year = item.year ?: m.year,
            rating = item.rating ?: m.rating,
            backdrop = item.backdrop ?: m.backdrop,
        )
    }

    /** Enriquece episódios com sinopse POR EPISÓDIO (Cinemeta), quando disponível, e marca os fillers. */
    fun enrichEpisodes(series: Item, episodes: List<Episode>): List<Episode> {
        val meta = epCache[series.key]
        val fillers = cache[series.key]?.fillers ?: emptySet()
        // `i + 1` is the 1-based position in the given list, not the episode number.
        return episodes.mapIndexed { i, e ->
            val m = meta?.get(e.season to e.number)
            val filler = Fillers.ehFiller(series.name, e, i + 1, fillers)
            // A blank title takes the Cinemeta title and the episode's own plot wins, but a
            // Cinemeta thumbnail replaces the episode logo.
            e.copy(
                title = e.title.ifBlank { m?.title ?: e.title },
                logo = m?.thumb ?: e.logo,
                plot = e.plot ?: m?.plot,
                ehFiller = filler,
            )
        }
    }

    /** Enriquecimento PARALELO: TMDB (NativaAPI) + Xtream + IMDb/Cinemeta + iTunes consultados juntos;
     *  em cada campo vence a primeira fonte que tiver valor. */
    suspend fun enrich(item: Item, source: Source? = null): MovieInfo? {
        if (item.kind == Kind.LIVE) return null
        // A cache hit skips all network work, including for items whose earlier lookups all came
        // back empty.
        cache[item.key]?.let { return it }

        return withContext(Dispatchers.IO) {
            val q = cleanTitle(item.name)
            val yr = item.year ?: yearOf(item.name)
            // A year of 0 means unknown. The fetchers treat it as "don't filter by year".
            val y = yr?.toIntOrNull() ?: 0
            val series = item.kind == Kind.SERIES

            // All four lookups run concurrently. TMDB failures are swallowed here, and the other
            // fetchers return null on failure through `jget` or `runCatching`.
            coroutineScope {
                val tmdbD = async {
                    if (q.isEmpty()) null
                    else runCatching { buscarTmdbInfo(if (series) "series" else "movie", null, q, if (y > 0) y.toString() else "") }.getOrNull()
                }
                val xtreamD = async { fetchXtream(item, source) }
                val imdbD = async { if (q.isNotEmpty()) fetchImdb(item.key, q, y, series) else null }
                val itunesD = async { if (q.isNotEmpty()) fetchItunesPt(q, y, series) else null }

                val tmdb = tmdbD.await()
                val xtream = xtreamD.await()
                val imdb = imdbD.await()
                val itunes = itunesD.await()

                // se só o IMDb/Cinemeta tiver sinopse (em inglês), traduz.
                val plot = tmdb?.sinopse
                    ?: item.plot ?: xtream?.plot ?: itunes?.plot
                    ?: imdb?.plot?.let { translateToPt(it) }
                // Built and cached even when every field is null, so a miss is remembered like a
                // hit.
                val m = MovieInfo(
                    plot = plot,
                    genre = tmdb?.generos?.takeIf { it.isNotEmpty() }?.joinToString(", ")
                        ?: item.genre ?: xtream?.genre ?: itunes?.genre ?: imdb?.genre,
                    backdrop = tmdb?.backdrop
                        ?: item.backdrop ?: xtream?.backdrop ?: imdb?.backdrop,
                    duration = tmdb?.duracao ?: xtream?.duration ?: imdb?.duration ?: itunes?.duration,
                    year = tmdb?.ano ?: item.year ?: xtream?.year ?: imdb?.year ?: itunes?.year,
                    rating = tmdb?.nota
                        ?: item.rating ?: xtream?.rating ?: imdb?.rating,
                    classificacao = tmdb?.classificacao,
                    trailerYoutube = tmdb?.trailerYoutube,
                    temporadas = tmdb?.temporadas ?: emptyMap(),
                    fillers = tmdb?.fillers ?: emptySet(),
                )
                cache[item.key] = m
                // Incremented after the cache write, so a recomposition triggered by it finds the
                // entry.
                version++
                m
            }
        }
    }

    // ---- Xtream (get_vod_info: metadados ricos dos filmes, vindos do servidor) ----
    private suspend fun fetchXtream(item: Item, source: Source?): MovieInfo? {
        // Filmes: primeiro via a fonte; senão, get_vod_info direto pela URL.
        if (item.kind == Kind.MOVIE && source != null) {
            // A non-null result from the source is returned as-is. A null result or an exception
            // falls through to the URL-based lookup.
            runCatching { source.movieInfo(item) }.getOrNull()?.let { return it }
        }
        val u = item.url ?: return null
        val xm = XTREAM_MOVIE.find(u) ?: return null
        val g = xm.groupValues
        // The captured groups become the player_api `get_vod_info` query on the same host.
        val j = jget("${g[1]}/player_api.php?username=${g[2]}&password=${g[3]}&action=get_vod_info&vod_id=${g[4]}") ?: return null
        val inf = j.optJSONObject("info") ?: return null
        // The year is the first four characters of `releasedate`.
        return MovieInfo(
            plot = inf.str("plot") ?: inf.str("description"),
            genre = inf.str("genre"),
            backdrop = inf.first("backdrop_path"),
            duration = inf.str("duration"),
            year = inf.str("releasedate")?.take(4),
            rating = inf.str("rating"),
        )
    }

    // ---- IMDb (sugestão) + Cinemeta ----
    // Também extrai as sinopses de EPISÓDIO das séries (meta.videos do Cinemeta).
    private fun fetchImdb(itemKey: String, q: String, yr: Int, series: Boolean): MovieInfo? {
        val s = jget("https://v3.sg.media-imdb.com/suggestion/x/${java.net.URLEncoder.encode(q, "UTF-8")}.json") ?: return null
        val arr = s.optJSONArray("d") ?: return null
        // Only suggestion entries with IMDb title ids ("tt…") are candidates.
        val all = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("id").startsWith("tt") }
        if (all.isEmpty()) return null
        // prende no tipo certo (série ↔ filme)
        val typed = all.filter { v -> val qid = v.optString("qid"); if (series) qid.contains("Series", true) else !qid.contains("Series", true) }
        val pool = typed.ifEmpty { all }
        // The first pass wants an exact normalized title and a year within ±1. A missing "y"
        // defaults to `yr` and so passes. The second pass accepts the year alone, and the last
        // pass takes the first entry. For example, with yr 2010, an entry with y 2011 passes.
        val best = pool.firstOrNull { norm(it.optString("l")) == norm(q) && (yr == 0 || kotlin.math.abs(it.optInt("y", yr) - yr) <= 1) }
            ?: pool.firstOrNull { yr > 0 && kotlin.math.abs(it.optInt("y", 0) - yr) <= 1 }
            ?: pool.first()
        val tt = best.optString("id")
        val kind = if (series) "series" else "movie"
        // If the Cinemeta request fails, the result still carries the suggestion's year and every
        // other field is null.
        val meta = jget("https://v3-cinemeta.strem.io/meta/$kind/$tt.json")
        val m = meta?.optJSONObject("meta")
        // per-episódio (episode meta)
        if (series && m != null) {
            val vids = m.optJSONArray("videos")
            if (vids != null) {
                val ep = HashMap<Pair<Int, Int>, EpMeta>()
                for (i in 0 until vids.length()) {
                    val v = vids.optJSONObject(i) ?: continue
                    val sn = v.optInt("season", 0)
                    // The episode number falls back to "number" when "episode" is absent. Entries
                    // with season or episode 0 are dropped.
                    val en = v.optInt("episode", v.optInt("number", 0))
                    if (sn > 0 && en > 0) ep[sn to en] = EpMeta(v.str("name") ?: v.str("title"), v.str("overview") ?: v.str("description"), v.str("thumbnail"))
                }
                // An empty map never overwrites an earlier episode map for the same series.
                if (ep.isNotEmpty()) epCache[itemKey] = ep
            }
        }
        return MovieInfo(
            plot = m?.str("description"),
            genre = (m?.optJSONArray("genres") ?: m?.optJSONArray("genre"))
                ?.let { (0 until minOf(3, it.length())).map { i -> it.optString(i) }.filter { it.isNotBlank() }.joinToString(", ").ifBlank { null } },
            backdrop = m?.str("background"),
            duration = m?.str("runtime"),
            year = best.optInt("y", 0).takeIf { it > 0 }?.toString() ?: m?.str("year")?.take(4),
            rating = m?.str("imdbRating"),
        )
    }

    // ---- iTunes (pt-BR), filme e série ----
    private fun fetchItunesPt(q: String, yr: Int, series: Boolean): MovieInfo? {
        val term = java.net.URLEncoder.encode(q, "UTF-8")
        // The media value carries an extra `entity` parameter into the query string.
        val media = if (series) "tvShow&entity=tvSeason" else "movie&entity=movie"
        val j = jget("https://itunes.apple.com/search?country=BR&lang=pt_br&media=$media&limit=5&term=$term") ?: return null
        val arr = j.optJSONArray("results") ?: return null
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        if (items.isEmpty()) return null
        val qn = norm(q)
        val best = items.firstOrNull { o ->
            val n = norm(o.optString("trackName").ifBlank { o.optString("collectionName") })
            // A missing release year defaults to `yr`, so it never fails the year check.
            val ry = o.optString("releaseDate").take(4).toIntOrNull() ?: yr
            // A containment match lets longer store titles like "Dune: Part One" match the query
            // "dune".
            n.contains(qn) && (yr == 0 || kotlin.math.abs(ry - yr) <= 1)
        } ?: items.first()
        val ms = best.optLong("trackTimeMillis", 0)
        // 7,380,000 ms gives 7380 s, h=2 and mi=3, which formats as "2h03". 2,700,000 ms gives "45
        // min".
        val dur = if (ms > 0) { val s = ms / 1000; val h = s / 3600; val mi = (s % 3600) / 60; if (h > 0) "${h}h%02d".format(mi) else "$mi min" } else null
        return MovieInfo(
            plot = best.str("longDescription") ?: best.str("shortDescription") ?: best.str("description"),
            genre = best.str("primaryGenreName"),
            backdrop = null,
            duration = dur,
            year = best.str("releaseDate")?.take(4),
            rating = null,
        )
    }

    /**
     * Any failure, whether in the request or in parsing, yields null.
     */
    private fun jget(url: String): JSONObject? = try { JSONObject(Http.text(url)) } catch (_: Throwable) { null }

    /** Traduz pra pt-BR (Google gtx, endpoint público).
     *  Se falhar, devolve o original. */
    private fun translateToPt(text: String): String {
        return try {
            val q = java.net.URLEncoder.encode(text, "UTF-8")
            val r = org.json.JSONArray(Http.text("https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=pt&dt=t&q=$q"))
            val parts = r.optJSONArray(0) ?: return text
            // The response's first array holds segments, and element 0 of each segment is
            // translated text. The segments are concatenated, and a blank result returns the
            // original.
            buildString { for (i in 0 until parts.length()) append(parts.optJSONArray(i)?.optString(0).orEmpty()) }.trim().ifEmpty { text }
        } catch (_: Throwable) { text }
    }

    /**
     * Empty, "null" and "0" all count as absent, so a rating of "0" never overrides a
     * lower-precedence source.
     */
    private fun JSONObject.str(k: String): String? = optString(k, "").takeIf { it.isNotBlank() && it != "null" && it != "0" }
    /**
     * Accepts either an array, taking its first element, or a plain string.
     */
    private fun JSONObject.first(k: String): String? = when (val v = opt(k)) {
        is org.json.JSONArray -> v.optString(0).takeIf { it.isNotBlank() }
        is String -> v.takeIf { it.isNotBlank() }
        else -> null
    }

    /** Tira do nome colchetes/parênteses, tags de qualidade/áudio e o sufixo de temporada. */
    private fun cleanTitle(raw: String): String {
        // Example: "Dark - 2ª Temporada [FHD]" drops the bracketed tag, then the season suffix,
        // leaving "Dark".
        val noBrackets = BRACKETS.replace(raw, " ")
        val noTags = TAGS.replace(noBrackets, " ")
        val noSeason = SEASON_SUFFIX.replace(noTags, " ")
        return SPACES.replace(noSeason, " ").trim()
    }

    // sem acentos, minúsculo e sem espaços nas pontas, pra comparar títulos
    private fun norm(s: String): String {
        // NFD splits accented letters into base letter plus combining mark. Removing the marks
        // turns "Ação" into "acao".
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        return MARKS.replace(decomposed, "").lowercase(Locale.ROOT).trim()
    }
}
