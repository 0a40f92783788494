/*
 * Unit tests of Fillers. ehFiller decides whether an episode is a filler from the episode's own
 * flag, a given set of filler numbers matched by position, a "(Filler)" title, or the series name.
 * rotuloTemporada builds season labels, choosing between a dictionary name, a given name, or no
 * name at all.
 */
package br.com.vellerel.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FillersTest {
    /**
     * Builds an Episode with the number as its url suffix, marked filler only when asked.
     */
    private fun ep(n: Int, titulo: String = "Ep $n", temp: Int = 1, filler: Boolean = false) =
        Episode(titulo, temp, n, "u$n", null, ehFiller = filler)

    @Test fun fillerPorMarcaTmdbTituloOuDicionario() {
        // The episode's own flag is enough, for any series and any position.
        assertTrue(Fillers.ehFiller("Qualquer", ep(1, filler = true), 1))
        assertTrue(Fillers.ehFiller("Ninja da Vila", ep(4), 4, setOf(4, 5)))
        // a lista do TMDB pode vir em numeração absoluta: vale a posição na lista
        assertTrue(Fillers.ehFiller("Ninja da Vila", ep(1, temp = 2), 5, setOf(4, 5)))
        assertFalse(Fillers.ehFiller("Ninja da Vila", ep(3), 3, setOf(4, 5)))
        // The "(Filler)" title alone marks the episode.
        assertTrue(Fillers.ehFiller("Outra", ep(12, "Episódio 12 (Filler)"), 12))
        // The series name matches even with "(Dublado) [HD]" around it, and the position is
        // checked against the name's known fillers.
        assertTrue(Fillers.ehFiller("Naruto (Dublado) [HD]", ep(26), 26))
        assertFalse(Fillers.ehFiller("Naruto (Dublado) [HD]", ep(27), 27))
        assertTrue(Fillers.ehFiller("Naruto Clássico 2002", ep(101), 101))
        assertTrue(Fillers.ehFiller("Naruto Shippuden Legendado", ep(1, temp = 2), 57))
        // A different name that only starts the same way does not match.
        assertFalse(Fillers.ehFiller("Narutinho", ep(26), 26))
    }

    @Test fun rotuloDasTemporadas() {
        // The arguments are series name, season number, number of seasons, and names by season.
        assertEquals("Temporada 1 · Chegada", Fillers.rotuloTemporada("Laços da Vila", 1, 2, mapOf(1 to "Chegada")))
        // nome genérico do TMDB perde para o dicionário
        assertEquals("Temporada 1 · Saga East Blue", Fillers.rotuloTemporada("One Piece", 1, 20, mapOf(1 to "Temporada 1")))
        assertEquals("Temporada 2", Fillers.rotuloTemporada("Série X", 2, 3, mapOf(2 to "Season 2")))
        assertEquals("Temporada 2 · Season 2 Part 1", Fillers.rotuloTemporada("Série X", 2, 2, mapOf(2 to "Season 2 Part 1")))
        assertEquals("Episódios", Fillers.rotuloTemporada("Série X", 1, 1))
        assertEquals("Temporada 1 · O Aprendiz", Fillers.rotuloTemporada("Ninja", 1, 1, mapOf(1 to "O Aprendiz")))
    }
}
