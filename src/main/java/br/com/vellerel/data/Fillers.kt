/*
 * Marks episodes as fillers and builds season tab labels from built-in tables keyed by a cleaned
 * series name. A raw series name goes through nomeLimpo and then the alias map to reach a table
 * key, and a name that matches no alias gets no built-in data. ehFiller checks four sources in
 * order: the episode's own flag, an external filler set, markers in the title, and the built-in
 * filler set. nomeTemporada tries a descriptive external season name first, then the built-in
 * name, then a weaker external name, and rotuloTemporada turns that result into the tab text. All
 * tables are fixed when the object is initialized, so the public calls need no particular order.
 */
package br.com.vellerel.data

/**
 * Базы данных филлеров и названий сезонов для аниме.
 * Позволяет помечать эпизоды-филлеры и группировать серии на табы сезонов с названиями.
 */
object Fillers {

    /**
     * Flattens inclusive ranges and single numbers into one set, and overlaps collapse:
     * intSet(arrayOf(170..171), intArrayOf(170, 171)) yields just {170, 171}. An empty range such
     * as 5..4 adds nothing.
     */
    private fun intSet(ranges: Array<IntRange>, avulsos: IntArray = intArrayOf()): Set<Int> {
        val s = HashSet<Int>()
        for (r in ranges) for (i in r) s.add(i)
        for (a in avulsos) s.add(a)
        return s
    }

    // Номера эпизодов-филлеров по анимешкам
    private val FILLERS_POR_ANIME: Map<String, Set<Int>> = mapOf(
        "naruto" to intSet(
            arrayOf(101..106, 136..140, 143..219), intArrayOf(26, 97, 99)),
        "naruto shippuden" to intSet(
            arrayOf(57..71, 91..112, 144..151, 170..171, 176..196, 223..242, 257..260,
                279..281, 284..295, 303..320, 347..361, 376..377, 388..390, 394..413,
                416..417, 422..423, 427..450, 464..469, 480..483),
            intArrayOf(28, 170, 171, 271, 419)),
        "one piece" to intSet(
            arrayOf(54..60, 131..143, 196..206, 220..225, 279..283, 326..336, 382..384,
                406..407, 426..429, 457..458, 575..578, 626..627, 747..750, 780..782,
                895..896, 1029..1030),
            intArrayOf(98, 99, 102, 291, 292, 303, 317, 318, 319, 492, 499, 542, 590, 907)),
        "bleach" to intSet(
            arrayOf(64..108, 128..137, 147..149, 168..189, 204..205, 213..214,
                228..266, 311..341, 355..355),
            intArrayOf(33, 50, 287, 298, 299, 303, 304, 305)),
        "dragon ball z" to intSet(
            arrayOf(39..43, 108..117, 124..125, 170..171, 195..199, 202..203),
            intArrayOf(9, 10, 11, 12, 13, 14, 15, 16, 100, 102, 174, 288)),
        "dragon ball super" to intSet(arrayOf(42..46, 68..70, 73..76), intArrayOf(15)),
        "boruto" to intSet(arrayOf(16..17, 40..41, 48..50, 67..69, 96..97, 112..119,
            138..140, 152..156, 231..232, 256..260)),
        "black clover" to intSet(arrayOf(130..154), intArrayOf(29, 66, 68, 82, 123, 124, 125)),
        "fairy tail" to intSet(arrayOf(69..75, 125..150, 202..226, 268..268),
            intArrayOf(9, 19, 50))
    )

    // ── TERMINOLOGIA DE TEMPORADAS ──
    private val NOMES_TEMPORADAS: Map<String, Map<Int, String>> = mapOf(
        "one piece" to mapOf(
            1 to "Saga East Blue",
            2 to "Entrada na Grand Line",
            3 to "Ilha de Drum · Chopper",
            4 to "Saga Alabasta",
            5 to "Ilha Pós-Alabasta",
            6 to "Saga Skypiea · Ilha do Céu",
            7 to "Fuga de Navarone & Davy Back",
            8 to "Saga Water 7",
            9 to "Saga Enies Lobby",
            10 to "Saga Thriller Bark",
            11 to "Arquipélago de Sabaody",
            12 to "Amazon Lily",
            13 to "Impel Down",
            14 to "Guerra de Marineford",
            15 to "Ilha dos Homens-Peixe",
            16 to "Punk Hazard",
            17 to "Saga Dressrosa",
            18 to "Saga Zou",
            19 to "Saga Whole Cake",
            20 to "Saga País de Wano",
            21 to "Saga Egghead"
        ),
        "dragon ball z" to mapOf(
            1 to "Saga dos Saiyajins",
            2 to "Saga de Namekusei",
            3 to "Saga do Capitão Ginyu",
            4 to "Saga de Freeza",
            5 to "Saga de Garlic Jr. & Trunks",
            6 to "Saga dos Androides",
            7 to "Saga de Cell Imperfeito",
            8 to "Jogos de Cell",
            9 to "Saga do Outro Mundo & Saiyaman",
            10 to "Saga de Majin Boo"
        ),
        "dragon ball super" to mapOf(
            1 to "Batalha dos Deuses",
            2 to "Renascimento de Freeza",
            3 to "Torneio do Universo 6",
            4 to "Saga Goku Black / Trunks do Futuro",
            5 to "Torneio do Poder"
        ),
        "naruto" to mapOf(
            1 to "País das Ondas & Exame Chunin",
            2 to "Destruição de Konoha & Busca por Tsunade",
            3 to "Resgate de Sasuke",
            4 to "Missões Extras de Konoha",
            5 to "Partida de Naruto"
        ),
        "naruto shippuden" to mapOf(
            1 to "Resgate do Kazekage",
            2 to "Reencontro Muito Esperado",
            3 to "Doze Guardiões Ninja",
            4 to "Destruidores Imortais (Hidan & Kakuzu)",
            5 to "Três Caudas",
            6 to "Profecia do Mestre e Vingança (Jiraiya & Itachi)",
            7 to "Seis Caudas Desencadeado",
            8 to "Ataque de Pain a Konoha",
            9 to "Passado: O Caminho de Konoha",
            10 to "Reunião dos Cinco Kages",
            11 to "Paraíso no Mar",
            12 to "Controle do Nove-Caudas & Quarta Guerra",
            13 to "Os Sete Espadachins da Névoa",
            14 to "A Quarta Grande Guerra Ninja: Clímax",
            15 to "Kakashi Anbu",
            16 to "Nascimento do Jinchuriki do Dez-Caudas",
            17 to "Kaguya Otsutsuki Ataca"
        ),
        "bleach" to mapOf(
            1 to "Shinigami Substituto",
            2 to "Entrada na Soul Society",
            3 to "Resgate na Soul Society",
            4 to "Os Bounts",
            5 to "Ataque dos Bounts",
            6 to "Os Arrancars",
            7 to "Infiltração no Hueco Mundo",
            8 to "A Luta Feroz no Hueco Mundo",
            9 to "O Novo Capitão Shusuke Amagai",
            10 to "Arrancars vs Shinigamis",
            11 to "O Passado (Turn Back the Pendulum)",
            12 to "Batalha de Karakura",
            13 to "Contos Desconhecidos das Zanpakutos",
            14 to "Queda dos Espadas (Aizen)",
            15 to "Invasão do Gotei 13",
            16 to "O Agente Shinigami Perdido (Fullbring)"
        ),
        "kimetsu no yaiba" to mapOf(
            1 to "Jornada de Tanjiro Kamado",
            2 to "Trem Infinito & Distrito do Entretenimento",
            3 to "Vila dos Ferreiros",
            4 to "Treinamento dos Hashiras"
        ),
        "demon slayer" to mapOf(
            1 to "Jornada de Tanjiro Kamado",
            2 to "Trem Infinito & Distrito do Entretenimento",
            3 to "Vila dos Ferreiros",
            4 to "Treinamento dos Hashiras"
        ),
        "attack on titan" to mapOf(
            1 to "A Queda de Shiganshina",
            2 to "O Rugido do Despertar",
            3 to "Retomada da Muralha Maria",
            4 to "Temporada Final · Marley & Estrondo"
        ),
        "shingeki no kyojin" to mapOf(
            1 to "A Queda de Shiganshina",
            2 to "O Rugido do Despertar",
            3 to "Retomada da Muralha Maria",
            4 to "Temporada Final · Marley & Estrondo"
        )
    )

    // Apelido do nome (norm) -> chave de FILLERS_POR_ANIME / NOMES_TEMPORADAS
    private val APELIDOS: Map<String, String> = mapOf(
        "naruto" to "naruto",
        "naruto classico" to "naruto",
        "naruto shippuden" to "naruto shippuden",
        "naruto shippuuden" to "naruto shippuden",
        "one piece" to "one piece",
        "bleach" to "bleach",
        "dragon ball z" to "dragon ball z",
        "dragon ball super" to "dragon ball super",
        "boruto" to "boruto",
        "boruto naruto next generations" to "boruto",
        "black clover" to "black clover",
        "fairy tail" to "fairy tail",
        "kimetsu no yaiba" to "kimetsu no yaiba",
        "demon slayer" to "demon slayer",
        "demon slayer kimetsu no yaiba" to "demon slayer",
        "attack on titan" to "attack on titan",
        "shingeki no kyojin" to "shingeki no kyojin"
    )

    /**
     * The pattern is lowercase-only and bounded by \b, so it strips whole tokens only: "leg" is
     * removed but "legend" is kept. It runs after norm, so it matches only text that norm leaves
     * in lowercase.
     */
    private val RUIDO = Regex("\\b(dublado|legendado|dual audio|dub|leg|dual|hd|fhd|uhd|4k|1080p|720p)\\b")

    /**
     * Bracketed and parenthesized groups are cut before norm runs. After that, noise tokens, years
     * from 1900 to 2099 and every character outside a-z, 0-9 and space become spaces, and runs of
     * spaces collapse. For input that norm leaves as is, "one piece (dublado) 1999 hd" becomes
     * "one piece".
     */
    internal fun nomeLimpo(nomeSerie: String): String =
        norm(nomeSerie.replace(Regex("\\[[^\\]]*]|\\([^)]*\\)"), " "))
            .replace(RUIDO, " ")
            .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * The lookup needs an exact match on the cleaned name. One extra word, such as a subtitle,
     * gives null, and then neither built-in fillers nor built-in season names apply.
     */
    private fun chaveAnime(nomeSerie: String): String? = APELIDOS[nomeLimpo(nomeSerie)]

    /** Considera filler se o episódio vier marcado, se o TMDB ou o título indicarem, ou se bater no dicionário. */
    fun ehFiller(
        nomeSerie: String,
        ep: Episode,
        indiceGlobal1Based: Int,
        tmdbFillers: Set<Int> = emptySet()
    ): Boolean {
        // An explicit flag on the episode wins over every other source.
        if (ep.ehFiller) return true
        // The external set is tested with both the in-season number and the series-wide index, so
        // a match under either numbering counts.
        if (tmdbFillers.contains(ep.number) || tmdbFillers.contains(indiceGlobal1Based)) return true
        val t = norm(ep.title)
        // Title markers are matched against the normalized title, so they have to be written in
        // the form that norm produces.
        if (t.contains("[filler]") || t.contains("(filler)") || t.contains("episodio filler")) return true
        val chave = chaveAnime(nomeSerie) ?: return false
        // Only the larger of the two numbers is looked up, so episode 5 of a later season with
        // global index 150 is checked as 150. A key that has season names but no filler entry,
        // such as "kimetsu no yaiba", ends here with false.
        return (FILLERS_POR_ANIME[chave] ?: return false)
            .contains(maxOf(ep.number, indiceGlobal1Based))
    }

    fun nomeTemporada(
        nomeSerie: String,
        numeroTemporada: Int,
        tmdbTemporadas: Map<Int, String> = emptyMap()
    ): String? {
        // First choice is an external name, unless it is blank or its normalized form starts with
        // a generic "temporada " or "season " heading.
        tmdbTemporadas[numeroTemporada]?.let {
            val nome = it.takeIf { n ->
                n.isNotBlank() &&
                !norm(n).startsWith("temporada ") &&
                !norm(n).startsWith("season ")
            }
            if (nome != null) return nome
        }

        // Second choice is the built-in table, which takes the place of the generic external names
        // rejected above.
        chaveAnime(nomeSerie)
            ?.let { NOMES_TEMPORADAS[it] }
            ?.get(numeroTemporada)
            ?.let { return it }

        // Last resort is a generic external name, accepted unless its normalized form is exactly
        // "temporada N" or "season N" for this season. A normalized "season 2 part 1" survives
        // here, while "season 2" gives null.
        return tmdbTemporadas[numeroTemporada]?.takeIf { n ->
            n.isNotBlank() &&
            norm(n) != "temporada $numeroTemporada" &&
            norm(n) != "season $numeroTemporada"
        }
    }

    /** Rótulo da aba: "Temporada N · Nome" (sem nome quando não houver uma fonte confiável). */
    fun rotuloTemporada(
        nomeSerie: String,
        numeroTemporada: Int,
        totalTemporadas: Int,
        tmdbTemporadas: Map<Int, String> = emptyMap()
    ): String {
        // The name is resolved before the label is built, because the label form depends on
        // whether a name exists.
        val nomeTemp = nomeTemporada(nomeSerie, numeroTemporada, tmdbTemporadas)
        // A series with at most one season and no name is labelled "Episódios". Otherwise the
        // number is shown: season 3 of 4 with no name gives "Temporada 3", and season 1 of 1 with
        // a name still gets the numbered form.
        val rotulo = if (totalTemporadas <= 1 && nomeTemp == null) "Episódios" else "Temporada $numeroTemporada"
        // Every non-null result from nomeTemporada is non-blank, so the name is appended whenever
        // one was found: season 2 of 5 named X becomes "Temporada 2 · X".
        return if (!nomeTemp.isNullOrBlank()) "$rotulo · $nomeTemp" else rotulo
    }
}
