/*
 * Cleans and regroups a catalog of live channels, movies and series. `Catalog.arrumado` runs
 * `arrumarCategorias` on each section, which tidies category names with `limparCategoria` and
 * merges categories whose cleaned names match. Movie and series titles are also cleaned with
 * `limparTituloObra`. Live items then go through `juntarCanais`, which keeps one entry per
 * duplicate channel and stores the others' URLs as fallbacks. `norm` (accent-stripped, lowercased,
 * trimmed) is the shared comparison key, and the vertical-series helpers reuse it for substring
 * checks.
 */
package br.com.vellerel.data

import java.text.Normalizer

private val MARCAS_ACENTO = Regex("\\p{M}+")
/**
 * Keys are accent-free lowercase words, because they are looked up one word at a time inside
 * `limparCategoria`.
 */
private val ACENTOS = mapOf(
    "lancamentos" to "Lan\u00e7amentos",
    "acao" to "A\u00e7\u00e3o",
    "comedia" to "Com\u00e9dia",
    "animacao" to "Anima\u00e7\u00e3o",
    "ficcao" to "Fic\u00e7\u00e3o",
    "familia" to "Fam\u00edlia",
    "documentarios" to "Document\u00e1rios",
    "noticias" to "Not\u00edcias",
    "series" to "S\u00e9ries",
    "classicos" to "Cl\u00e1ssicos",
    "musica" to "M\u00fasica",
    "romanticos" to "Rom\u00e2nticos",
    "policial" to "Policial",
    "infantis" to "Infantis",
    "religiao" to "Religi\u00e3o",
    "educacao" to "Educa\u00e7\u00e3o",
)

/**
 * Only a match on the whole normalized name hits these keys, so "disney plus filmes" is left
 * unchanged.
 */
private val SINONIMOS = mapOf(
    // Nome canônico de cada serviço, chaveado pelo nome normalizado
    "amazon prime video" to "Prime Video",
    "claro video" to "Claro Video",
    "disney plus" to "Disney+",
    "star plus" to "Star+",
    "apple tv plus" to "Apple TV+",
    "discovery plus" to "Discovery+",
    "paramount plus" to "Paramount+",
    "reals shorts" to "ReelShort",
    "reelshort" to "ReelShort",
    "plutotv" to "Pluto TV",
    "ufc figth pass" to "UFC Fight Pass",
)

/**
 * Words here are compared in lowercase and always come out fully uppercase from `nomeBonito`.
 */
private val SIGLAS = setOf(
    "tv", "hd", "fhd", "uhd", "sd", "hbo",
    "espn", "cnn", "bbc", "mtv", "sbt", "ufc",
    "nba", "nfl", "tnt", "axn", "amc", "ppv",
    "vod", "bbb", "eua",
)

/**
 * These stay lowercase unless they are the first word, e.g. "CASA DE PAPEL" becomes "Casa de
 * Papel".
 */
private val MIUDAS = setOf("a", "as", "o", "os", "e", "de", "da", "do", "das", "dos", "em", "na", "no")

private val COLCHETES_TAGS = Regex("\\[[^\\]]*]")
/**
 * A parenthesized group is removed only if it opens with a year, language or quality tag, e.g.
 * "(2019)" or "(Dublado HD)"; "(Parte 2)" stays.
 */
private val PARENTESES_TAGS = Regex("\\(\\s*(?:\\d{4}|dub(?:lado)?|leg(?:endado)?|dual(?:\\s*[aá]udio)?|nacional|original|4k|uhd|fhd|hd|sd|cam|hdr|hevc|h\\.?265|\\d{3,4}p)[^)]*\\)", RegexOption.IGNORE_CASE)
/**
 * Only trailing tags are removed, and a chain of them goes at once: "Filme - HD Dublado" becomes
 * "Filme".
 */
private val SUFIXO_QUALIDADE_OBRA = Regex("(?:[\\s\\-–|]+(?:4k|uhd|fhd|hd|sd|hdr|hevc|h\\.?265|\\d{3,4}p|dublado|legendado|dub|leg|dual(?:\\s*[aá]udio)?|nacional))+\\s*$", RegexOption.IGNORE_CASE)
/**
 * Matches forms such as "S01E02", "T1 E3", "1x02", "Ep. 5" and "Episódio 5".
 */
private val CODIGO_EPISODIO = Regex("\\b[st]\\d{1,2}\\s*e\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b|\\bep(?:is[oó]dio)?\\.?\\s*\\d+", RegexOption.IGNORE_CASE)

/**
 * These are matched as substrings of `norm` output, so entries must be accent-free and lowercase.
 */
private val PALAVRAS_VERTICAIS = listOf(
    "reelshort", "reals shorts", "reel short", "shorts", "vertical", "verticais",
    "shortmax", "dramabox", "flextv", "novela curta", "novelas curtas", "mini serie", "minisserie",
    "dorama", "tiktok", "microdrama",
)

/**
 * A trailing digit is allowed, so variants such as "HD2" or "alt1" are also removed.
 */
private val MARCAS_QUALIDADE = Regex("[\\[(]?\\b(?:4k|uhd|fhd|full\\s*hd|hd|sd|hevc|h\\.?26[45]|\\d{3,4}p|alt|bkp|backup)\\d*\\b[\\])]?", RegexOption.IGNORE_CASE)

fun norm(s: String): String =
    // Form.NFD separa letra e acento; MARCAS_ACENTO tira as marcas
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(MARCAS_ACENTO, "").lowercase().trim()

fun nomeBonito(nome: String): String {
    // Underscores become spaces and runs of whitespace shrink to one, so "HBO__FAMILY" gives "HBO
    // FAMILY" before the case check.
    val t = nome.replace(Regex("_+"), " ").replace(Regex("\\s+"), " ").trim()
    // Só reescreve nomes inteiros em maiúsculas
    if (t != t.uppercase()) return t
    return t.lowercase().split(' ').mapIndexed { i, p ->
        when {
            p in SIGLAS -> p.uppercase()
            // Words with digits are uppercased, e.g. "4k" becomes "4K".
            p.any { it.isDigit() } -> p.uppercase()
            i > 0 && p in MIUDAS -> p
            else -> p.replace(Regex("^([^\\p{L}]*)(\\p{L})"))
                { it.groupValues[1] + it.groupValues[2].uppercase() }
        }
    }.joinToString(" ")
}

fun limparCategoria(nome: String): String {
    // Removes, in order: symbols and emoji, a leading "Filmes |"-style prefix, underscores and
    // pipes, bracket tags, then quality words.
    val t = nome.replace(Regex("[\\p{So}\\p{Cs}\\uFE0F\\u200D•]+"), "")
        .replace(Regex("^\\s*(canais|filmes?|s[eé]ries?|vod|movies?|live)\\s*[|/:\\-–]+\\s*", RegexOption.IGNORE_CASE), "")
        .replace(Regex("[_|]+"), " ")
        .replace(Regex("\\[[^\\]]*]"), "")
        .replace(Regex("\\b(?:4k|uhd|fhd|hd|sd|h\\.?265|hevc)\\b", RegexOption.IGNORE_CASE), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    // A known service name wins outright and skips prettifying and accent restoring.
    SINONIMOS[norm(t)]?.let { return it }
    // Accents are restored after case fixing, e.g. "Filmes | ACAO" becomes "ACAO", then "Acao",
    // then "Ação"; a word that is still all caps gets an uppercase "AÇÃO".
    return nomeBonito(t).replace(Regex("\\p{L}+")) { m ->
        ACENTOS[m.value.lowercase()]?.let {
            if (m.value == m.value.uppercase()) it.uppercase() else it
        } ?: m.value
    }.ifBlank { nome }
}

fun limparTituloObra(nome: String): String {
    val t = nome.replace(COLCHETES_TAGS, " ").replace(PARENTESES_TAGS, " ")
        .replace(SUFIXO_QUALIDADE_OBRA, " ").replace(Regex("\\s+"), " ").trim(' ', '-', '–', '—', '|', ':', '_', '/', ',')
    return t.ifBlank { nome.trim() }
}

/** Mesma limpeza, na forma de extensão: `nome.limparTituloObra()`. */
@JvmName("limparTituloObraDe")
fun String.limparTituloObra(): String = limparTituloObra(this)

fun limparTituloEpisodio(tituloBruto: String, nomeSerie: String, numeroEpisodio: Int): String {
    // The series name is removed both raw and cleaned, case-insensitively, because episode titles
    // may repeat either form.
    val limpo = limparTituloObra(nomeSerie)
    val t = tituloBruto.replace(COLCHETES_TAGS, " ").replace(PARENTESES_TAGS, " ")
        .let { if (nomeSerie.isBlank()) it else it.replace(nomeSerie, " ", true) }
        .let { if (limpo.isBlank()) it else it.replace(limpo, " ", true) }
        .replace(CODIGO_EPISODIO, " ").replace(SUFIXO_QUALIDADE_OBRA, " ")
        .replace(Regex("\\s+"), " ").trim(' ', '-', '–', '—', '|', ':', '_', '/', ',')
    // Example: "Lost S01E03 HD" for series "Lost", number 3, leaves nothing and becomes "Episódio
    // 3"; a leftover "3" gives the same result.
    return if (t.isBlank() || t.toIntOrNull() == numeroEpisodio) "Episódio $numeroEpisodio" else t
}

/** Mesma limpeza, na forma de extensão: `titulo.limparTituloEpisodio(serie, n)`. */
@JvmName("limparTituloEpisodioDe")
fun String.limparTituloEpisodio(nomeSerie: String, numeroEpisodio: Int): String =
    limparTituloEpisodio(this, nomeSerie, numeroEpisodio)

fun ehCategoriaVertical(nomeCat: String): Boolean {
    val n = norm(nomeCat)
    return PALAVRAS_VERTICAIS.any { n.contains(it) }
}

fun ehSerieVertical(item: Item, catalog: Catalog? = null): Boolean {
    if (item.kind != Kind.SERIES) return false
    // Without a catalog, or when no category has that id, the id itself is tested as the name.
    val nomeCat = catalog?.series?.categories?.find { it.id == item.categoryId }?.name ?: item.categoryId
    if (ehCategoriaVertical(nomeCat)) return true
    if (ehCategoriaVertical(item.name)) return true
    return item.genre?.let { ehCategoriaVertical(it) } == true
}

fun seriesVerticais(catalog: Catalog): List<Item> =
    catalog.series.items.filter { ehSerieVertical(it, catalog) }

fun arrumarCategorias(sec: Section, limparNomesItens: Boolean = false): Section {
    // `canon` maps each normalized cleaned name to the first category that carries it; `subst`
    // redirects the ids of later duplicates to that category's id.
    val canon = HashMap<String, Category>()
    val subst = HashMap<String, String>()
    val cats = ArrayList<Category>()
    // Categorias de mesmo nome limpo são fundidas na primeira
    for (c in sec.categories) {
        val nomeNovo = limparCategoria(c.name)
        val ja = canon[norm(nomeNovo)]
        if (ja != null) subst[c.id] = ja.id
        else c.copy(name = nomeNovo).also { canon[norm(nomeNovo)] = it; cats += it }
    }
    val itens = sec.items.map {
        val cid = subst[it.categoryId] ?: it.categoryId
        val nomeItem = if (limparNomesItens) limparTituloObra(it.name) else it.name
        // An item is copied only when its category or name changed; otherwise the same instance is
        // kept.
        if (cid != it.categoryId || nomeItem != it.name) it.copy(categoryId = cid, name = nomeItem) else it
    }
    return Section(cats, itens)
}

/**
 * Example: "Globo FHD -" becomes "Globo"; a name made only of tags is returned as given.
 */
fun nomeCanal(nome: String): String =
    nome.replace(MARCAS_QUALIDADE, " ").replace(Regex("\\s+"), " ")
        .replace(Regex("[\\s\\-–|:]+$"), "").trim().ifBlank { nome }

// Pontua a qualidade indicada no nome do canal; HEVC perde pontos
private fun nota(nome: String): Int {
    val n = norm(nome)
    var p = when {
        Regex("\\b(?:4k|uhd|2160p?)\\b").containsMatchIn(n) -> 5
        Regex("\\b(?:fhd|full ?hd|1080p?)\\b").containsMatchIn(n) -> 4
        Regex("\\b(?:sd|480p?)\\b").containsMatchIn(n) -> 1
        else -> 3
    }
    // HEVC costs 4 points, so "Canal FHD H265" scores 0 and ranks below a plain name's 3 and an
    // "SD" name's 1.
    if (Regex("h\\.?265|hevc").containsMatchIn(n)) p -= 4
    return p
}

fun juntarCanais(items: List<Item>): List<Item> {
    val out = ArrayList<Item>()
    // Duplicates are merged only within the same category, keyed by the normalized name with
    // quality marks removed.
    for ((_, daCategoria) in items.groupBy { it.categoryId }) {
        for (dups in daCategoria.groupBy { norm(nomeCanal(it.name)) }.values) {
            // The sort is stable, so when scores tie the first item in input order becomes
            // `melhor`.
            val ord = dups.sortedByDescending { nota(it.name) }
            val melhor = ord.first()
            // Fallbacks are the other copies' distinct non-null URLs, in score order, excluding
            // the URL of the kept item.
            val fallbacks = ord.drop(1).mapNotNull { it.url }.filter { it != melhor.url }.distinct()
            out += melhor.copy(
                name = nomeCanal(melhor.name),
                logo = melhor.logo ?: ord.firstNotNullOfOrNull { it.logo },
                originalName = melhor.name,
                fallbackUrls = fallbacks,
            )
        }
    }
    return out
}

/**
 * Live channel names are not passed to `limparTituloObra`; they are shortened only by `nomeCanal`
 * inside `juntarCanais`.
 */
fun Catalog.arrumado() = copy(
    live = arrumarCategorias(live, limparNomesItens = false).let { Section(it.categories, juntarCanais(it.items)) },
    movies = arrumarCategorias(movies, limparNomesItens = true),
    series = arrumarCategorias(series, limparNomesItens = true),
)
