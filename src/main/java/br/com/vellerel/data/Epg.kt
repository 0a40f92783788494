package br.com.vellerel.data

import android.util.Log
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

/**
 * TV guide (EPG) built from XMLTV feeds.
 *
 * Live items are matched to feed channels by their `epgId`, falling back to a normalized
 * channel name. Parsing is streaming and keeps only programmes inside the time window around now.
 */
object Epg {
    /** Programmes ending before `now - PAST` or starting after `now + FUTURE` are dropped while parsing. */
    private const val PAST = 3 * 3_600_000L
    private const val FUTURE = 36 * 3_600_000L

    enum class Status { NONE, LOADING, OK, EMPTY }

    /** Bumped whenever the guide data changes. */
    var version by mutableIntStateOf(0)
        private set

    var status by mutableStateOf(Status.NONE)
        private set

    /** xmltv channel id → its programmes, start-ascending. */
    @Volatile
    private var byId: Map<String, List<Programme>> = emptyMap()

    /** [chanNorm] of a `<display-name>` → xmltv channel id (matching fallback). */
    @Volatile
    private var nameToId: Map<String, String> = emptyMap()

    fun reset() {
        byId = emptyMap()
        nameToId = emptyMap()
        status = Status.NONE
        version++
    }

    /**
     * Loads every feed and swaps the whole index at once. A feed that fails is logged and
     * skipped. Returns the guide version from before this load.
     */
    suspend fun load(urls: List<String>): Int = withContext(Dispatchers.IO) {
        // This runs on the IO dispatcher, so Compose state is written off the main thread here and
        // below.
        status = Status.LOADING
        val now = System.currentTimeMillis()
        val lo = now - PAST
        val hi = now + FUTURE
        val ids = HashMap<String, MutableList<Programme>>()
        val names = HashMap<String, String>()
        for (url in urls) {
            runCatching {
                // The same fixed User-Agent is sent for every feed.
                val request = Request.Builder().url(url).header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20").build()
                Http.client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val raw = resp.body!!.byteStream().buffered(65_536)
                    // Feeds may be served gzipped; sniff the gzip magic bytes.
                    raw.mark(2)
                    val b0 = raw.read()
                    val b1 = raw.read()
                    raw.reset()
                    // 0x1f 0x8b is the gzip header. Any other stream, including an empty one where
                    // read() returns -1, is parsed as plain XML.
                    val source = if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(raw, 65_536) else raw
                    parse(source, lo, hi, ids, names)
                }
            }.onFailure { Log.w("Epg", "guia $url", it) }
        }
        // Keep each channel's programmes start-ascending.
        ids.forEach { (_, list) -> if (list.size > 1) list.sortBy { it.start } }
        // The maps are swapped only after all feeds are read and sorted, so readers never see a
        // partial index.
        byId = ids
        nameToId = names
        status = if (ids.isEmpty()) Status.EMPTY else Status.OK
        version++
    }

    private fun parse(
        input: InputStream,
        lo: Long,
        hi: Long,
        ids: HashMap<String, MutableList<Programme>>,
        names: HashMap<String, String>,
    ) {
        // Dates with an offset use the first pattern; bare 14-digit dates are read as UTC.
        val wfmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val nfmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val xp = Xml.newPullParser()
        xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        xp.setInput(input, null)
        runCatching { // a broken feed can end mid-document — keep whatever parsed so far
            var ev = xp.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG) {
                    when (xp.name) {
                        "channel" -> {
                            val id = xp.getAttributeValue(null, "id").orEmpty()
                            names[chanNorm(id)] = id
                            // This consumes the whole channel element so that its children are not
                            // seen by the outer loop. Every display-name maps to the same id, and
                            // a later feed overwrites an earlier entry for the same normalized
                            // key.
                            while (!(xp.next() == XmlPullParser.END_TAG && xp.name == "channel")) {
                                if (xp.eventType == XmlPullParser.START_TAG && xp.name == "display-name") {
                                    names[chanNorm(xp.nextText())] = id
                                }
                            }
                        }
                        "programme" -> {
                            val start = parseDate(wfmt, nfmt, xp.getAttributeValue(null, "start"))
                            val stop = parseDate(wfmt, nfmt, xp.getAttributeValue(null, "stop"))
                            val channel = xp.getAttributeValue(null, "channel").orEmpty()
                            var title = ""
                            var desc = ""
                            var category = ""
                            var subtitle = ""
                            // Only the first title, sub-title, desc or category is kept. Repeated
                            // elements, such as other languages, are ignored.
                            while (!(xp.next() == XmlPullParser.END_TAG && xp.name == "programme")) {
                                if (xp.eventType == XmlPullParser.START_TAG) when (xp.name) {
                                    "sub-title" -> if (subtitle.isEmpty()) subtitle = xp.nextText().trim()
                                    "title" -> if (title.isEmpty()) title = xp.nextText().trim()
                                    "desc" -> if (desc.isEmpty()) desc = xp.nextText().trim()
                                    "category" -> if (category.isEmpty()) category = xp.nextText().trim()
                                }
                            }
                            // Keep only programmes overlapping the [lo, hi) window.
                            if (stop > lo && start in 0..<hi) {
                                // With both parts present this gives "sub — desc". With only one
                                // part there is no separator, and with neither it is "".
                                val text = listOf(subtitle, desc).filter(String::isNotEmpty).joinToString(" — ")
                                ids.getOrPut(channel) { ArrayList() }
                                    .add(Programme(start, stop, title, text, category))
                            }
                        }
                    }
                }
                ev = xp.next()
            }
        }.onFailure { Log.w("Epg", "guia interrompido", it) }
    }

    private fun parseDate(wfmt: SimpleDateFormat, nfmt: SimpleDateFormat, raw: String?): Long {
        if (raw.isNullOrBlank()) return -1
        val s = raw.trim()
        // Offsets are only read on strings longer than 14 characters; a plain "yyyyMMddHHmmss" is
        // read as UTC. Any parse failure yields -1, the same value as a missing attribute.
        return runCatching { (if (s.length <= 14) nfmt else wfmt).parse(s)!!.time }.getOrDefault(-1L)
    }

    fun programmes(item: Item): List<Programme>? {
        // This returns null until a load has produced data, and for anything that is not live, so
        // callers cannot tell "no guide" from "no match".
        if (status != Status.OK || item.kind != Kind.LIVE) return null
        val byId = this.byId
        // The lookup tries each step in turn: exact epgId, then epgId cut at the first '@', then
        // normalized epgId through the name index, then normalized tvgName or name.
        val id = item.epgId?.takeIf(byId::containsKey)
            ?: item.epgId?.substringBefore('@')?.takeIf(byId::containsKey) // id without its '@' suffix
            ?: item.epgId?.let { nameToId[chanNorm(it)] }
            ?: nameToId[chanNorm(item.tvgName ?: item.name)] // fall back to the displayed name
        return id?.let(byId::get)
    }

    /** The current programme (if any) and the ones after it; null when nothing is left. */
    fun nowNext(item: Item, now: Long = System.currentTimeMillis()): NowNext? {
        val list = programmes(item) ?: return null
        // This relies on the start-ascending order. The first programme not yet ended is either
        // the current one or, when it starts after now, the next one during a gap.
        val i = list.indexOfFirst { it.stop > now }
        if (i < 0) return null
        val cur = list[i].takeIf { it.start <= now }
        // When nothing is airing at `now`, cur is null and the list begins at the upcoming
        // programme.
        return NowNext(cur, list.subList(if (cur != null) i + 1 else i, list.size))
    }

    /**
     * The guide grid's blocks for [from,to): real programmes, with every uncovered stretch as a
     * dimmed synthetic filler (no epg, or gaps in a dead one). Non-overlapping, start-ascending.
     */
    fun guideBlocks(item: Item, from: Long, to: Long): List<Programme> {
        val real = programmes(item)?.filter { it.stop > from && it.start < to }.orEmpty()
        val out = ArrayList<Programme>()
        var cursor = from
        for (p in real) {
            if (p.start > cursor) out += Programme(cursor, p.start, "Sem informação", "", "", none = true)
            out += p
            // Taking the max keeps the cursor from moving backwards when programmes overlap. An
            // overlapping programme is still added unchanged, so the output is only gap-free, not
            // overlap-free.
            cursor = maxOf(cursor, p.stop)
        }
        // A channel with no programmes in the range gets a single filler named after the channel.
        // A partly covered channel gets "Sem informação" for its gaps.
        if (cursor < to) out += Programme(cursor, to, if (real.isNotEmpty()) "Sem informação" else item.name, "", "", none = true)
        return out
    }

    /** The block covering [t] — never null, so the preview pane is never empty. */
    fun blockAt(item: Item, t: Long): Programme =
        guideBlocks(item, t - 12 * 3_600_000, t + 24 * 3_600_000)
            .firstOrNull { it.start <= t && t < it.stop }
            ?: Programme(t, t + 30 * 60_000, item.name, "", "", none = true)

    /**
     * DEV ONLY — populates the guide with synthetic programming for every given channel, so the
     * grid/preview can be tested without a reachable feed.
     */
    fun fake(items: List<Item>) {
        val byCat = mapOf(
            "News" to listOf("Jornal da Manhã", "Notícias ao Meio-Dia", "Edição da Tarde", "Jornal da Noite", "Debate", "Entrevista"),
            "Kids" to listOf("Desenhos", "Turma da Manhã", "Aventuras", "Hora do Lanche", "Clube Infantil"),
            "Sports" to listOf("Esporte Agora", "Futebol ao Vivo", "Resenha", "Gols da Rodada", "Mesa Redonda"),
            "Movies" to listOf("Sessão da Tarde", "Cine Clássico", "Filme de Ação", "Comédia", "Corujão"),
            "Religious" to listOf("Culto", "Missa", "Palavra do Dia", "Louvor"),
            "Music" to listOf("Top Clipes", "Ao Vivo no Estúdio", "Acústico", "Playlist"),
        )
        val generic = listOf("Variedades", "Revista", "Documentário", "Série", "Culinária", "Novela", "Talk Show", "Reprise")
        val durations = intArrayOf(30, 30, 60, 60, 90, 120)
        // Integer division floors to a multiple of 30 minutes. For example, 10:47 becomes 10:30.
        val aligned = System.currentTimeMillis() / 1_800_000 * 1_800_000 // top of this half hour
        val from = aligned - 4 * 3_600_000
        val ids = HashMap<String, MutableList<Programme>>()
        val names = HashMap<String, String>()
        items.forEachIndexed { ci, item ->
            val titles = byCat[item.categoryId] ?: generic
            val list = ArrayList<Programme>()
            var t = from
            // Each channel starts at a different title and duration offset, so neighbouring rows
            // don't line up.
            var i = ci * 3
            // Programmes are generated from 4h before to at least 20h after the aligned time. The
            // last one may run past that point.
            while (t < aligned + 20 * 3_600_000) {
                // For example, with ci=1 and i=3, (21+1)%6=4, which gives 90 minutes.
                val dur = durations[(i * 7 + ci) % durations.size] * 60_000L
                list += Programme(t, t + dur, titles[i % titles.size], "Programação fictícia, gerada só para testar o guia no modo dev.", item.categoryId)
                t += dur
                i++
            }
            val id = "dev:${item.id}"
            ids[id] = list
            names[chanNorm(item.name)] = id
        }
        byId = ids
        nameToId = names
        status = if (ids.isEmpty()) Status.EMPTY else Status.OK
        version++
    }

    /** Matching key for a channel name: no accents, lowercase, no quality tags or bracketed parts, only alphanumerics. */
    fun chanNorm(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(MARKS, "").lowercase()
        .replace(QUALITY, " ")
        .replace(NON_ALNUM, " ").trim()

    private val MARKS = Regex("\\p{M}+")
    /**
     * Bracketed and parenthesised text is removed lazily, up to the first closing bracket. Tags
     * may carry a numeric suffix, as in "hd2".
     */
    private val QUALITY = Regex("\\b(fhd|uhd|hd|sd|4k|1080p|720p|h265|hevc|alt|bkp|backup)\\d*\\b|\\[.*?]|\\(.*?\\)")
    private val NON_ALNUM = Regex("[^a-z0-9]+")
}
