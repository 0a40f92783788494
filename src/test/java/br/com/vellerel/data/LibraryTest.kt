/*
 * Checks Library's favorites, watch history, filler-skip choices, series notices and
 * recommendations under Robolectric. Each test calls abrir, which runs init with its own namespace
 * and then configurarSessao with no token, so nothing is synced. Favorites and history stay per
 * namespace and per profile. Only servidorVenceNoLoteELoteVazioGuardaOLocal talks to the server.
 * It uses sincronizar, which sets a real token and blocks until Library.version shows the sync
 * finished.
 */
package br.com.vellerel.data

import br.com.vellerel.stubs.Servidores
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Movies get a URL and, as the assertions show, the key "MOVIE:<id>". Genre and rating are
     * optional, so recommendation cases can vary them.
     */
    private fun filme(id: String, nome: String = "Filme $id", cat: String = "10", genero: String? = null, nota: String? = null) =
        Item(id, nome, null, cat, Kind.MOVIE, "http://v/$id.mp4", genre = genero, rating = nota)
    /**
     * Series have no URL. added is in seconds, matching the currentTimeMillis() / 1000 values used
     * in the notice test.
     */
    private fun serie(id: String, added: Long = 0, cat: String = "20", genero: String? = null) =
        Item(id, "Série $id", null, cat, Kind.SERIES, genre = genero, added = added)
    private fun vazio() = Section(emptyList(), emptyList())

    /**
     * A null token keeps the session offline. A null profile selects the profile-less folder,
     * which cadaPerfilTemSuaPasta shows is kept apart from named profiles.
     */
    private fun abrir(ns: String, perfil: PerfilConta? = null) {
        Library.init(app, ns)
        Library.configurarSessao(null, perfil)
    }

    /** Liga a sessão e espera a sincronização com o servidor terminar. */
    private fun sincronizar(token: String, perfil: PerfilConta) {
        // The version is read before the session call. This lets the wait loop demand at least two
        // bumps after it, not count an old value.
        val v = Library.version
        Library.configurarSessao(token, perfil)
        // The deadline is 20 s in nanoseconds. The loop polls every 50 ms and fails with the
        // message once the deadline passes.
        val fim = System.nanoTime() + 20_000_000_000
        while (Library.version < v + 2) {
            assertTrue("sincronização não terminou", System.nanoTime() < fim)
            Thread.sleep(50)
        }
    }

    @Test fun historicoFilmeTerminadoSaiEpisodioTerminadoVolta() {
        abrir("t-hist")
        val m = filme("1")
        // 50_000 of 100_000 is half watched, so the entry keeps its position.
        Library.record(m, null, 50_000, 100_000)
        assertEquals(50_000L, Library.progress(m)?.pos)
        // At 96% of the duration the movie counts as finished and drops out of history.
        Library.record(m, null, 96_000, 100_000)
        assertNull(Library.progress(m))
        val s = serie("2")
        val ep = Episode("A Festa", 1, 2, "http://v/e2.mp4", null)
        // A finished episode stays in history: its position goes back to 0 and the episode is
        // kept, so the series can resume from there.
        Library.record(s, ep, 97_000, 100_000)
        assertEquals(Triple(0L, 100_000L, ep), Library.progress(s)!!.let { Triple(it.pos, it.dur, it.ep) })
        // sem duração conhecida nunca termina
        Library.record(m, null, 10, 0)
        // m was recorded last, so history lists it first. Its position is 10 because a zero
        // duration never counts as finished.
        assertEquals(listOf(m.key to 10L, s.key to 0L), Library.history().map { it.item.key to it.pos })
    }

    @Test fun cadaPerfilTemSuaPasta() {
        val a = PerfilConta(1, "A")
        abrir("t-pasta", a)
        Library.toggleFavorite(filme("1"))
        Library.record(filme("2"), null, 40_000, 100_000)
        // Profile B and then the profile-less session see none of profile A's data.
        Library.configurarSessao(null, PerfilConta(2, "B"))
        assertEquals(0 to 0, Library.favorites().size to Library.history().size)
        Library.configurarSessao(null, null)
        assertTrue(Library.favorites().isEmpty())
        Library.configurarSessao(null, a)
        assertEquals(listOf("MOVIE:1"), Library.favorites().map { it.key })
        assertEquals(listOf("MOVIE:2"), Library.history().map { it.item.key })
        // Reopening with the same profile under another namespace starts empty.
        abrir("outra-lista", a)
        assertTrue(Library.favorites().isEmpty())
        Library.toggleFavorite(filme("1"))
        // A second toggle on the same item removes the favorite.
        Library.toggleFavorite(filme("1"))
        assertTrue(Library.favorites().isEmpty())
    }

    @Test fun servidorVenceNoLoteELoteVazioGuardaOLocal() {
        // Resets the server's in-memory data, so earlier sync tests leave nothing behind.
        Servidores.reiniciarDados()
        val ana = PerfilConta(11, "Ana")
        abrir("t-merge", ana)
        // MOVIE:999 exists only locally. MOVIE:202 also exists on the server under another name.
        Library.toggleFavorite(filme("999", "Só local"))
        Library.toggleFavorite(filme("202", "Nome local"))
        sincronizar(runBlocking { NativaApi.entrar("ana", "1234") }, ana)
        val favs = Library.favorites().associateBy { it.key }
        // On a key both sides have, the server's item replaces the local one, here the name.
        assertEquals("Fuga pela Serra (2021)", favs["MOVIE:202"]?.name)
        // The merge keeps the local-only MOVIE:999 and adds the server's other favorites.
        assertEquals(setOf("MOVIE:202", "LIVE:101", "SERIES:302", "MOVIE:999"), favs.keys)
        assertTrue(Library.history().map { it.item.key }.containsAll(listOf("MOVIE:201", "SERIES:301")))
        // Notices come only from the server here, since none were created locally for this
        // profile.
        assertEquals(setOf("SERIES:302", "SERIES:301"), Library.avisos().map { it.item.key }.toSet())
        // perfil sem nada no servidor: o local fica como estava
        val caio = PerfilConta(21, "Caio")
        abrir("t-vazio", caio)
        Library.toggleFavorite(filme("5"))
        Library.record(filme("6"), null, 40_000, 100_000)
        // The server has no favorites or history for this account, so the local MOVIE:5 and
        // MOVIE:6 survive untouched.
        sincronizar(runBlocking { NativaApi.entrar("caio", "1234") }, caio)
        assertEquals(listOf("MOVIE:5"), Library.favorites().map { it.key })
        assertEquals(listOf("MOVIE:6"), Library.history().map { it.item.key })
    }

    @Test fun pularFillersPorSerieSobreOPadrao() {
        abrir("t-fillers")
        val (s1, s2, s3) = listOf(serie("1"), serie("2"), serie("3"))
        // A series never asked about starts with the default, false.
        assertFalse(Library.pularFillers(s1))
        // Toggling returns the new value, true.
        assertTrue(Library.alternarPularFillers(s1))
        // a última escolha vira o padrão das séries nunca respondidas
        assertTrue(Library.pularFillers(s2))
        Library.definirPularFillers(s2, false)
        assertFalse(Library.pularFillers(s2))
        // s3 still reads true after s2 was set to false through definirPularFillers.
        assertTrue(Library.pularFillers(s3))
        // Only s1 and s2 were answered. Reading s3 through the default does not mark it as asked.
        assertEquals(listOf(true, true, false), listOf(s1, s2, s3).map { Library.jaPerguntouFillers(it) })
    }

    @Test fun avisosTemNovoQuandoOCatalogoTrazEpisodioDepoisDoVisto() {
        abrir("t-avisos")
        val agora = System.currentTimeMillis() / 1000
        val (s1, s2) = listOf(serie("1"), serie("2"))
        val futura = serie("3", added = agora + 500)
        // Each toggle starts following the item. The movie toggled below is left out of the list,
        // which holds only the three series.
        Library.alternarAvisoSerie(s1)
        Library.alternarAvisoSerie(s2)
        Library.alternarAvisoSerie(futura)
        Library.alternarAvisoSerie(filme("4"))
        // The list is newest-followed first.
        assertEquals(listOf("3", "2", "1"), Library.avisos().map { it.item.id })
        val novo = s1.copy(added = agora + 60)
        val cat = Catalog(vazio(), vazio(), Section(emptyList(), listOf(novo, s2, futura)))
        // seguir uma série com "added" no futuro não a mostra como nova
        assertEquals(listOf("1" to true, "3" to false, "2" to false), Library.novidades(cat).map { it.item.id to it.temNovo })
        // Marking s1 seen clears its flag, so no series reports news.
        Library.marcarAvisoVisto(novo)
        assertFalse(Library.novidades(cat).any { it.temNovo })
        // A second toggle stops following s2.
        Library.alternarAvisoSerie(s2)
        assertFalse(Library.acompanhaSerie(s2))
    }

    @Test fun recomendadosPorCategoriaEGenero() {
        abrir("t-rec")
        val visto = filme("1", genero = "Ação")
        Library.toggleFavorite(visto)
        // The live channel in favorites adds nothing to the expected result.
        Library.toggleFavorite(Item("9", "Canal", null, "1", Kind.LIVE, "u"))
        val mesmaCatEGenero = filme("2", genero = "Ação")
        val mesmaCat = filme("3", genero = "Comédia")
        val generoDeSerie = serie("4", genero = "Drama/Ação")
        val nada = filme("5", cat = "11", genero = "Terror", nota = "9.9")
        val cat = Catalog(vazio(), Section(emptyList(), listOf(visto, nada, mesmaCat, mesmaCatEGenero)), Section(emptyList(), listOf(generoDeSerie)))
        // The seed is the favorite movie in category 10 with genre Ação, and it is left out of its
        // own recommendations. "2" matches category and genre, so it comes first. The series "4"
        // matches only the genre, inside "Drama/Ação". "3" matches only the category. "5" matches
        // neither and is left out despite its 9.9 rating.
        assertEquals(listOf("2", "4", "3"), Library.recomendados(cat).map { it.id })
        abrir("t-rec-vazio")
        // A new namespace has no favorites, so there is nothing to base recommendations on.
        assertTrue(Library.recomendados(cat).isEmpty())
    }
}
