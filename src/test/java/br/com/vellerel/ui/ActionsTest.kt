/*
 * Checks how Actions fills PlayerQueue and opens the player. This covers live channel zapping,
 * episode lists with clamped start indexes and reels mode, plus the labels from playLabel.
 * Navigation requests are caught by the callback passed to Actions. Launched activities are read
 * from a bare Robolectric Activity. The reels test loads the catalog through MainViewModel, signed
 * in to the local servers as caio's profile 21.
 */
package br.com.vellerel.ui

import android.app.Activity
import android.os.Looper
import br.com.vellerel.data.Catalog
import br.com.vellerel.data.Category
import br.com.vellerel.data.Episode
import br.com.vellerel.data.HistoryEntry
import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.Library
import br.com.vellerel.data.NativaApi
import br.com.vellerel.data.Prefs
import br.com.vellerel.data.Section
import br.com.vellerel.player.PlayerActivity
import br.com.vellerel.player.PlayerQueue
import br.com.vellerel.stubs.Servidores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private val act: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun canal(id: String, cat: String, url: String? = "u$id") = Item(id, "Canal $id", null, cat, Kind.LIVE, url)
    /** Abriu o player desde a última consulta? (esvazia a lista de activities iniciadas) */
    private fun abriuPlayer(): Boolean {
        var abriu = false
        // Each pass takes the next started intent and overwrites abriu. So the result says whether
        // the last activity started was PlayerActivity, and the loop leaves the started list empty
        // for the next check.
        while (true) abriu = (shadowOf(act).nextStartedActivity ?: return abriu).component?.className == PlayerActivity::class.java.name
    }
    /**
     * Pairs the queued URLs with the start index, so one assertion checks both.
     */
    private fun fila() = PlayerQueue.items.map { it.url } to PlayerQueue.index

    @Test fun zapIndiceERotulo() = runBlocking<Unit> {
        val (a, b, c) = listOf(canal("1", "c1"), canal("2", "c1"), canal("3", "c2"))
        val filme = Item("9", "Duna (2021) [HD]", null, "f", Kind.MOVIE, "uf")
        val cat = Catalog(Section(listOf(Category("c1", "C1"), Category("c2", "C2")), listOf(a, b, c, canal("5", "c2", null))),
            Section(emptyList(), listOf(filme)), Section(emptyList(), emptyList()))
        var aberta: Screen? = null
        // The navigation callback stores the requested screen in aberta.
        val acoes = Actions(act, MainViewModel(act.application), cat, this) { aberta = it }
        // só canais com URL da lista de onde saiu
        acoes.playLive(b, listOf(a, filme, canal("4", "c1", null), b))
        // The movie and channel 4, which has no URL, are dropped from the given list. b is second
        // among what remains, so the index is 1.
        assertEquals(listOf("u1", "u2") to 1, fila())
        assertTrue(abriuPlayer() && PlayerQueue.items.all { it.live })
        // sem lista: os canais com URL da categoria no catálogo; canal fora da lista começa do 0
        acoes.play(c)
        // Channel 5 is in c's category but has no URL, so only u3 is queued.
        assertEquals(listOf("u3") to 0, fila())
        acoes.playLive(c, listOf(a, b))
        // c is not in the given list, so playback starts at index 0.
        assertEquals(listOf("u1", "u2") to 0, fila())
        acoes.select(filme, cat.movies.items)
        assertEquals(Screen.Details(filme), aberta)
        val serie = Item("s", "Laços da Vila (2022)", null, "x", Kind.SERIES)
        val eps = (1..3).map { Episode("Laços da Vila S01E0$it", 1, it, "e$it", null) }
        acoes.playEpisodes(serie, eps, 7, 5_000, pularFillers = false, modoReels = false)
        // Start index 7 is past the three episodes and is clamped to the last one, 2.
        assertEquals(listOf("e1", "e2", "e3") to 2, fila())
        // The title drops the year from the series name and shows the episode as "Episódio 3"
        // instead of its raw "S01E03" name.
        assertEquals("Laços da Vila: T1 E3, Episódio 3", PlayerQueue.items[2].title)
        acoes.playEpisodes(serie, eps, -2, 0, pularFillers = false, modoReels = false)
        // A negative start index is clamped to 0.
        assertEquals(0, PlayerQueue.index)
        abriuPlayer()
        acoes.playEpisodes(serie, emptyList(), 0, 0, pularFillers = false, modoReels = false)
        // With no episodes the player does not open and the previous three-item queue is left in
        // place.
        assertEquals(false to 3, abriuPlayer() to PlayerQueue.items.size)

        val ep = Episode("A Festa", 1, 2, "e2", null)
        // Live channels always read "Assistir", whatever the saved position.
        assertEquals("Assistir", playLabel(a, HistoryEntry(a, null, 60_000, 0, 0)))
        // A series entry with an episode reads "Continuar T<season> E<number>" even at position 0.
        assertEquals("Continuar T1 E2", playLabel(serie, HistoryEntry(serie, ep, 0, 100_000, 0)))
        // A movie at 31% reads "Continuar", and at 20% it reads "Assistir", so the switch lies
        // between those points.
        assertEquals("Continuar", playLabel(filme, HistoryEntry(filme, null, 31_000, 100_000, 0)))
        assertEquals("Assistir", playLabel(filme, HistoryEntry(filme, null, 20_000, 100_000, 0)))
    }

    @Test fun reelsVoltaAoEpisodioSalvoOuAoPrimeiro() {
        Servidores.reiniciarDados()
        val prefs = Prefs(act.application)
        // Prefs are filled before MainViewModel is built, so it loads that account's catalog.
        prefs.token = runBlocking { NativaApi.entrar("caio", "1234") }
        prefs.perfilId = 21
        val vm = MainViewModel(act.application)
        val fim = System.nanoTime() + 30_000_000_000
        // The main looper is idled on each pass so posted state changes land. The loop fails after
        // 30 s, showing the last state.
        while (vm.state !is UiState.Ready) {
            assertTrue("catálogo não carregou: ${vm.state}", System.nanoTime() < fim)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val cat = (vm.state as UiState.Ready).catalog
        val ninja = cat.series.items.first { it.name == "Ninja da Vila" }
        fun reels(item: Item = ninja) = runBlocking { Actions(act, vm, cat, this) {}.playReels(item) }
        reels()
        // Reels mode queues all five episodes of the series from the start. Filler skipping is off
        // because it was never set for this series.
        assertEquals(5 to 0, PlayerQueue.items.size to PlayerQueue.index)
        assertEquals(Triple(0L, true, false), Triple(PlayerQueue.startMs, PlayerQueue.modoReels, PlayerQueue.pularFillers))
        val eps = PlayerQueue.items.map { it.ep!! }
        // Episodes 4 and 5 are the fillers the title data lists for this series.
        assertEquals(listOf(false, false, false, true, true), eps.map { it.ehFiller })
        // episódio salvo que sumiu da lista: começa do primeiro, do zero
        Library.definirPularFillers(ninja, true)
        // The saved episode's URL matches none in the list.
        Library.record(ninja, eps[1].copy(url = "http://sumiu/1.mp4"), 40_000, 100_000)
        reels()
        // The unmatched saved episode falls back to the first episode from 0 ms. The filler choice
        // set just before is carried into the queue.
        assertEquals(Triple(0, 0L, true), Triple(PlayerQueue.index, PlayerQueue.startMs, PlayerQueue.pularFillers))
        Library.record(ninja, eps[2], 40_000, 100_000)
        reels()
        // A saved episode that matches resumes at its index and position.
        assertEquals(2 to 40_000L, PlayerQueue.index to PlayerQueue.startMs)
        // não é série: toca direto
        val filme = cat.movies.items.first()
        reels(filme)
        // A non-series item is queued alone, outside reels mode, with no episode.
        assertEquals(listOf(filme.url) to false, PlayerQueue.items.map { it.url } to PlayerQueue.modoReels)
        assertNull(PlayerQueue.items[0].ep)
    }
}
