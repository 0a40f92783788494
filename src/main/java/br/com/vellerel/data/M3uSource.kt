package br.com.vellerel.data

import java.io.File
import java.io.FileInputStream
import java.io.Reader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lista M3U / M3U8. Formato:
 *
 * ```
 * #EXTM3U url-tvg="https://…/guide.xml"
 * #EXTINF:-1 tvg-id="globo.br" tvg-name="Globo HD" tvg-logo="…" group-title="Abertos",Globo HD
 * http://servidor/live/user/pass/123.ts
 * #EXTINF:-1 tvg-id="bbb24" group-title="Realities",Big Brother 24
 * http://servidor/24.ts
 * ```
 *
 * Quando o título indica temporada/episódio (`S02E05`),
 * separamos o nome da série dos episódios. O que não indica nada vira canal ao
 * vivo — e muitas listas de "TV" trazem VOD misturado, então olhamos também a
 * extensão da URL.
 */
class M3uSource(private val url: String) : Source {

    private val episodesByKey = HashMap<String, MutableList<Episode>>()

    override suspend fun load(): Catalog = withContext(Dispatchers.IO) {
        val live = mutableListOf<Item>()
        val movies = mutableListOf<Item>()
        val series = LinkedHashMap<String, Item>()
        // O cabeçalho costuma apontar o guia, mas o nome varia: url-tvg, x-tvg-url,
        // tvg-url… e pode vir vazio. Por isso, fora o que o M3U declara, montamos o
        // caminho xmltv.php do Xtream a partir do endereço da lista ou de uma linha.
        val guides = linkedSetOf<String>()
        XTREAM_GET.find(url)?.let { m ->
            guides.add("${m.groupValues[1]}/xmltv.php?username=${m.groupValues[2]}&password=${m.groupValues[3]}")
        }
        var sawHeader = false

        // The episode map lives on the instance and is rebuilt on each load; episodes() only sees
        // what the latest load stored.
        episodesByKey.clear()

        read { reader ->
            var pendingInfo: String? = null
            reader.buffered().forEachLine { raw ->
                val line = raw.trim()
                when {
                    line.startsWith("#EXTM3U", ignoreCase = true) -> {
                        sawHeader = true
                        // Aceita o que vier em qualquer um dos nomes do atributo.
                        val tvgUrls = listOf("url-tvg", "x-tvg-url", "tvg-url")
                            .mapNotNull { attr(line, it) }
                            .flatMap { it.split(',') }
                            .map { it.trim() }
                            .filter { it.startsWith("http://") || it.startsWith("https://") }
                        guides.addAll(tvgUrls)
                    }
                    line.startsWith("#EXTINF", ignoreCase = true) -> {
                        sawHeader = true
                        pendingInfo = line
                    }
                    line.isEmpty() || line.startsWith("#") -> Unit
                    else -> {
                        // Rede de segurança: se o cabeçalho não trouxe guia, olha o endereço.
                        if (guides.isEmpty()) {
                            XTREAM_LINE.find(line)?.let { m ->
                                val base = m.groupValues[1]
                                val userSeg = m.groupValues[2]
                                val passSeg = m.groupValues[3]
                                // Paths like "/hls/abc/123.ts" match the Xtream pattern, but their
                                // first segment is not a user, so no guide is built from them.
                                if (userSeg.lowercase() !in NON_USER_SEGMENTS) {
                                    guides.add("$base/xmltv.php?username=$userSeg&password=$passSeg")
                                }
                            }
                        }

                        // Linha do URL: fecha o último #EXTINF e cataloga a entrada.
                        val info = pendingInfo ?: ""
                        // Clearing here means one #EXTINF describes only the next URL line; a
                        // second #EXTINF before any URL replaces the first.
                        pendingInfo = null

                        val name = TITLE.find(info)?.groupValues?.get(1).orEmpty().trim()
                            .ifEmpty { line.substringAfterLast('/') }
                        val logo = attr(info, "tvg-logo")
                        val group = attr(info, "group-title")
                            ?.substringBefore(';')?.trim()
                            ?.takeIf { it.isNotEmpty() } ?: "Sem grupo"

                        val match = EPISODE.find(name)
                        val isSeries = match != null || line.lowercase().contains("/series/")
                        val isMovie = line.lowercase().let { linha ->
                            linha.contains("/movie/") || VOD_EXT.any { linha.substringBefore('?').endsWith(it) }
                        }

                        when {
                            // Series is checked before movie, so an "S01E02" title on an .mp4 URL
                            // becomes an episode, not a movie.
                            isSeries -> {
                                // Tira o "- S05E01" do nome e agrupa os episódios
                                // sob a mesma série.
                                val seriesName = match?.let {
                                    // Everything before the SxxEyy match is the series name; if
                                    // that leaves nothing (title starting with "S01E01"), the full
                                    // name is kept so the key is never just "group|".
                                    name.substring(0, it.range.first).trim(' ', '-', '|').ifEmpty { name }
                                } ?: name
                                // Group is part of the key, so the same series name under two
                                // groups becomes two separate series.
                                val key = "$group|$seriesName"

                                series.getOrPut(key) {
                                    Item(
                                        id = key,
                                        name = seriesName,
                                        logo = logo,
                                        categoryId = group,
                                        kind = Kind.SERIES,
                                        year = yearOf(seriesName),
                                    )
                                }
                                // Episodes are appended in file order; sorting by season and
                                // number happens only in episodes().
                                episodesByKey.getOrPut(key) { mutableListOf() } += Episode(
                                    title = name,
                                    season = match?.groupValues?.get(1)?.toIntOrNull() ?: 1,
                                    number = match?.groupValues?.get(2)?.toIntOrNull() ?: 0,
                                    url = line,
                                    logo = logo,
                                )
                            }
                            isMovie -> movies.add(
                                Item(
                                    id = "m${movies.size}", name = name, logo = logo,
                                    categoryId = group, kind = Kind.MOVIE,
                                    year = yearOf(name), url = line,
                                ),
                            )
                            else -> live.add(
                                Item(
                                    id = "l${live.size}", name = name, logo = logo,
                                    categoryId = group, kind = Kind.LIVE, url = line,
                                    epgId = attr(info, "tvg-id"),
                                    tvgName = attr(info, "tvg-name"),
                                ),
                            )
                        }
                    }
                }
            }
        }

        // Checked after reading, so a non-M3U file is read fully before being rejected; either
        // #EXTM3U or #EXTINF is enough.
        if (!sawHeader) throw IllegalArgumentException("O arquivo não parece uma lista M3U.")

        fun section(items: List<Item>) = Section(
            categories = items.map { it.categoryId }.distinct()
                .map { Category(id = it, name = it) },
            items = items,
        )
        Catalog(
            live = section(live),
            movies = section(movies),
            series = section(series.values.toList()),
            epgUrls = guides.toList(),
        )
    }

    override suspend fun episodes(series: Item): List<Episode> = episodesByKey[series.id]
        .orEmpty()
        .sortedWith(compareBy({ it.season }, { it.number }))

    private fun <T> read(block: (Reader) -> T): T = if (url.startsWith(FILE)) {
        FileInputStream(File(url.removePrefix(FILE))).reader().use(block)
    } else {
        Http.get(url, block)
    }

    private fun attr(extinf: String, name: String): String? =
        Regex("""$name="([^"]*)"""", RegexOption.IGNORE_CASE).find(extinf)
            ?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    companion object {
        /** Prefixo para ler listas direto do armazenamento, sem rede. */
        const val FILE = "file://"

        /** O título vem depois da primeira vírgula fora de aspas; pode ter vírgulas também. */
        private val TITLE = Regex("""^(?:[^",]|"[^"]*")*,(.*)$""")

        /** "S02E05", "s2e5", "S02 E05"… */
        private val EPISODE = Regex("""[Ss](\d{1,2})\s*[Ee](\d{1,3})""")

        private val VOD_EXT = listOf(".mp4", ".mkv", ".avi", ".mov", ".m4v")

        /**
         * O endereço de uma linha do painel Xtream:
         * `http://servidor:porta/<usuario>/<senha>/<id>.ts` — ou `/live/<usuario>/<senha>/<id>.m3u8`.
         * Captura o servidor e o par de acesso, que é o que monta o caminho da
         * grade de programação.
         */
        private val XTREAM_LINE = Regex(
            """^(https?://[^/?#\s]+)/(?:(?:live|movie|series)/)?([^/?#\s]+)/([^/?#\s]+)/\d+(?:\.[a-z0-9]+)?(?:\?.*)?$""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * O endereço padrão da lista Xtream:
         * `http://servidor:porta/get.php?username=usuario&password=senha&type=...`.
         * Capturamos servidor e par de acesso para montar o guia irmão
         * `xmltv.php?username=usuario&password=senha`.
         */
        private val XTREAM_GET = Regex(
            """^(https?://[^/?#]+)/get\.php\?[^#]*?\busername=([^&#]+).*?\bpassword=([^&#]+)""",
            RegexOption.IGNORE_CASE,
        )

        /** Segmentos que ocupam o lugar do usuário no caminho, mas não são usuário. */
        private val NON_USER_SEGMENTS = setOf("hls", "live", "streams", "playlist", "channel")
    }
}
