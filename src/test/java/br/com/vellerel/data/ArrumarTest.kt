/*
 * Unit tests of catalog cleanup: category names cleaned and merged, duplicate channels joined with
 * fallback URLs, work and episode titles trimmed, and vertical series detected. The item and
 * catalogo helpers build minimal Item and Catalog values, with empty sections wherever a test does
 * not care.
 */
package br.com.vellerel.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArrumarTest {
    /**
     * Fills only the fields these tests need; url is passed by name because it is not the next
     * positional parameter.
     */
    private fun item(id: String, nome: String, cat: String, kind: Kind, url: String? = null, logo: String? = null) =
        Item(id, nome, logo, cat, kind, url = url)

    private fun catalogo(live: Section = Section(emptyList(), emptyList()), movies: Section = Section(emptyList(), emptyList()),
                         series: Section = Section(emptyList(), emptyList())) = Catalog(live, movies, series)

    @Test fun categoriasLimpasEFundidas() {
        // Cleaning removes a "FILMES |" prefix, restores accents, maps "Plus" to "+" and drops
        // emoji and "HD".
        assertEquals("Ação", limparCategoria("FILMES | ACAO"))
        assertEquals("Notícias da TV", limparCategoria("NOTICIAS DA TV"))
        assertEquals("Disney+", limparCategoria("🎬 Disney Plus HD"))
        assertEquals("Lançamentos", limparCategoria("Lançamentos"))
        // "FILMES | AÇÃO", "Ação" e "acao HD" são a mesma categoria: ficam na primeira, com os itens das outras
        val filmes = Section(
            listOf(Category("1", "FILMES | AÇÃO"), Category("2", "Ação"), Category("3", "acao HD"), Category("4", "Comédia")),
            listOf(item("a", "Matrix (1999) [HD]", "1", Kind.MOVIE), item("b", "Duna - Legendado", "2", Kind.MOVIE),
                item("c", "Tropa de Elite 2 1080p", "3", Kind.MOVIE), item("d", "Gente Grande", "4", Kind.MOVIE)),
        )
        // arrumado returns the cleaned catalog; only its movies section is inspected here.
        val out = catalogo(movies = filmes).arrumado().movies
        // The merged category keeps the first one's id "1" with the cleaned name; ids "2" and "3"
        // disappear.
        assertEquals(listOf(Category("1", "Ação"), Category("4", "Comédia")), out.categories)
        assertEquals(listOf("1", "1", "1", "4"), out.items.map { it.categoryId })
        // Item names lose the year, bracket tags, the "- Legendado" suffix and "1080p".
        assertEquals(listOf("Matrix", "Duna", "Tropa de Elite 2", "Gente Grande"), out.items.map { it.name })
    }

    /**
     * Five "Globo" variants in category 1 become one item. The FHD URL is chosen as the main one,
     * "Globo Alt" is dropped because its URL repeats that one, and the only logo present, from SD,
     * is kept.
     */
    @Test fun canaisDuplicadosJuntamDoMelhorParaOPior() {
        val live = Section(
            listOf(Category("1", "CANAIS | ABERTOS"), Category("2", "Abertos 2")),
            listOf(
                item("1", "Globo HD", "1", Kind.LIVE, "u-hd"), item("2", "Globo H265", "1", Kind.LIVE, "u-hevc"),
                item("3", "Globo SD", "1", Kind.LIVE, "u-sd", logo = "logo-sd"), item("4", "Globo FHD", "1", Kind.LIVE, "u-fhd"),
                item("5", "Globo Alt", "1", Kind.LIVE, "u-fhd"), item("6", "SBT", "1", Kind.LIVE, "u-sbt"),
                item("7", "Globo HD", "2", Kind.LIVE, "u-outra"),
            ),
        )
        val out = catalogo(live = live).arrumado().live
        val globo = out.items.first { it.categoryId == "1" && it.name == "Globo" }
        assertEquals("u-fhd", globo.url)
        assertEquals("Globo FHD", globo.originalName)
        // HD antes de SD, HEVC por último, a URL repetida do melhor não entra
        assertEquals(listOf("u-hd", "u-sd", "u-hevc"), globo.fallbackUrls)
        assertEquals("logo-sd", globo.logo)
        // Three items remain: the merged Globo and SBT in category 1, and Globo in category 2,
        // because channels in different categories are not joined.
        assertEquals(3, out.items.size)
        val outra = out.items.first { it.categoryId == "2" }
        assertEquals("Globo" to emptyList<String>(), outra.name to outra.fallbackUrls)
        // "CANAIS | ABERTOS" is cleaned to "Abertos" and stays separate from "Abertos 2".
        assertEquals(listOf("Abertos", "Abertos 2"), out.categories.map { it.name })
    }

    @Test fun titulosDeObrasEEpisodios() {
        // Year, quality tag and "- Dublado" are stripped, while a descriptive parenthesis like
        // "(Parte Dois)" stays and a title that is only a tag is left unchanged.
        assertEquals("Noite no Porto", limparTituloObra("Noite no Porto (2019) [4K] - Dublado"))
        assertEquals("Duna (Parte Dois)", limparTituloObra("Duna (Parte Dois)"))
        assertEquals("[HD]", limparTituloObra("[HD]"))
        // The series name and the SxxEyy code are removed, leaving only the episode's own title.
        assertEquals("A Festa Junina", "Laços da Vila S01E02 - A Festa Junina".limparTituloEpisodio("Laços da Vila", 2))
        // When nothing meaningful remains, the result is "Episódio N" with the number argument;
        // the series name still matches even though it carries a year and a tag.
        assertEquals("Episódio 3", limparTituloEpisodio("Ninja da Vila S01E03", "Ninja da Vila (2020) [HD]", 3))
        assertEquals("Episódio 5", limparTituloEpisodio("Episódio 05", "X", 5))
        assertEquals("Episódio 4", limparTituloEpisodio("1x04 Dublado", "Y", 4))
        assertEquals("Episódio 7", limparTituloEpisodio("07", "Z", 7))
    }

    /**
     * Item 1 is vertical through its category, item 3 through its genre, and item 8 through its
     * name; item 2, a plain Drama series, is not.
     */
    @Test fun seriesVerticaisPelaCategoriaNomeOuGenero() {
        val series = Section(
            listOf(Category("20", "Drama"), Category("22", "ReelShort")),
            listOf(item("1", "Amor em 60 Segundos", "22", Kind.SERIES), item("2", "Laços da Vila", "20", Kind.SERIES),
                item("3", "Chefe", "20", Kind.SERIES).copy(genre = "Dorama")),
        )
        val cat = catalogo(series = series)
        // The result follows item order and leaves out the non-vertical series.
        assertEquals(listOf("1", "3"), seriesVerticais(cat).map { it.id })
        // A movie in the same category as a vertical series does not count.
        assertFalse(ehSerieVertical(item("9", "Filme", "22", Kind.MOVIE), cat))
        assertTrue(ehSerieVertical(item("8", "Novela Curta do Dia", "20", Kind.SERIES), cat))
    }
}
