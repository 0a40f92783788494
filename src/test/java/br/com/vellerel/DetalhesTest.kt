/*
 * Robolectric UI tests that drive an Aparelho through the details screen and the player. They
 * search for a title, check its texts and buttons, and act with clicks and D-pad keys. Where an
 * action should reach the server, they then read the session's profile data through
 * NativaApi.obterDadosPerfil. Each test builds its own Aparelho and calls sessao before ligar, so
 * the app starts signed in. Every step depends on the screen the previous one left. The last test
 * also reads PlayerActivity's state and rewrites the shared PlayerQueue directly.
 */
package br.com.vellerel

import android.content.Intent
import androidx.media3.exoplayer.ExoPlayer
import br.com.vellerel.data.Kind
import br.com.vellerel.data.Library
import br.com.vellerel.data.NativaApi
import br.com.vellerel.player.PlayItem
import br.com.vellerel.player.PlayerActivity
import br.com.vellerel.player.PlayerQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Details and playback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELA)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetalhesTest {
    /**
     * Types the search into the first text field, clicks the matching result and waits for
     * "Trailer", which both movie and series details show here.
     */
    private fun Aparelho.abrir(busca: String, titulo: String) {
        escrever(0, busca)
        clicar(titulo)
        ver("Trailer")
    }

    @Test fun detalhesDeFilmeEDeSerie() {
        val a = Aparelho()
        // The returned token lets the test query the server directly, independent of what the
        // screen shows.
        val token = a.sessao("ana")
        a.ligar()
        a.abrir("porto", "Noite no Porto")
        a.ver("Acusado de um roubo no cais, um estivador tem uma única noite para achar o verdadeiro culpado.", "1h 48min", "14")
        a.ver("Assistir", "Minha lista", "Remover progresso") // 1.2 s watched: still "Assistir"
        a.clicar("Remover progresso")
        a.sumir("Remover progresso")
        // Removal is checked both on screen and in the server's history, where the key MOVIE:201
        // must be absent.
        a.ate("o progresso sair do servidor") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.historico.none { it.item.key == "MOVIE:201" }
        }
        a.clicar("Trailer")
        // The trailer click is checked through the recorded started activities as a VIEW intent
        // with the trailer link, not through the screen.
        assertTrue(a.atividades().contains("android.intent.action.VIEW https://www.youtube.com/watch?v=porto2019tr"))
        a.tecla("BACK")
        a.abrir("laços", "Laços da Vila")
        // Seasons appear as "Temporada N · name" and the selected season's episodes as "N. title";
        // season 1 is selected first.
        a.ver("Continuar T1 E2", "Temporada 1 · Chegada", "Temporada 2 · A Enchente", "1. A Mudança", "2. A Festa Junina", "Acompanhando")
        a.clicar("Temporada 2 · A Enchente")
        a.ver("1. Volta às Aulas", "3. Reencontro")
    }

    /**
     * Starts a series holding a filler, chooses to skip fillers, plays through the queue, then
     * checks that a movie resumes and leaves the history once it is finished.
     */
    @Test fun episodiosEmOrdemPulandoFillersEFilmeAteOFim() {
        val a = Aparelho()
        val token = a.sessao("ana")
        a.ligar()
        a.abrir("ninja", "Ninja da Vila")
        a.ver("Temporada 1 · O Aprendiz", "4. Festival de Lanternas", "Filler")
        a.clicar("Assistir")
        a.ver("Pular os fillers?")
        a.clicar("Pular fillers")
        a.ate("o player") { a.tv.topo is PlayerActivity }
        // The expected list jumps from E3 to E6, so both E4 and E5 must be left out of the queue;
        // each clip lasts 3 s, which is why every title shows "/ 00:03".
        for (ep in listOf("E1, O Aprendiz", "E2, A Prova do Bambu", "E3, O Rival", "E6, A Missão do Vale")) {
            a.ver("Ninja da Vila: T1 $ep", "/ 00:03")
            a.tecla("DPAD_RIGHT") // to the end: the next episode starts
        }
        a.ver("Ninja da Vila: T1 E7, O Mestre Volta", "/ 00:03")
        a.tecla("BACK")
        a.ate("voltar aos detalhes") { a.tv.topo !is PlayerActivity }
        a.ver("Continuar T1 E7")
        a.ate("o progresso no servidor") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.historico.any { it.item.key == "SERIES:302" && it.ep?.number == 7 }
        }
        // a movie starts where it was left (1.2 s) and, watched to the end, leaves the history
        a.tecla("BACK")
        a.abrir("porto", "Noite no Porto")
        a.ver("Remover progresso")
        a.clicar("Assistir")
        a.ate("o player") { a.tv.topo is PlayerActivity }
        // The 1.2 s resume point is displayed as 00:01.
        a.ver("Noite no Porto", "00:01 / 00:03")
        // The movie is the only queued item, so seeking to its end closes the player instead of
        // starting another item.
        a.tecla("DPAD_RIGHT")
        a.ate("voltar aos detalhes") { a.tv.topo !is PlayerActivity }
        a.sumir("Remover progresso")
        a.ate("o filme sair do histórico no servidor") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.historico.none { it.item.key == "MOVIE:201" }
        }
    }

    // marks of the stand-in server (Laços da Vila on the 3 s clip): abertura 0..1 s, resumo 1..2 s from E2 on, créditos 2..3 s
    @Test fun marcasDePularEReservaDoCanal() {
        // Covers three things in order: manual skip buttons on T1 E2, automatic skipping on the
        // last episode, and a live channel falling back to its second URL.
        val a = Aparelho()
        a.sessao("ana")
        a.ligar()
        a.abrir("laços", "Laços da Vila")
        a.clicar("Continuar T1 E2")
        // Waiting for marcasAtuais matters because before the marks load there is no skip button
        // to find.
        a.ate("as marcas") { (a.tv.topo as? PlayerActivity)?.marcasAtuais != null }
        a.tecla("DPAD_LEFT") // back to 0, inside the abertura
        a.ver("Pular abertura")
        a.tecla("DPAD_CENTER") // the focused button jumps to the abertura's end (1 s): the resumo
        a.ver("Pular resumo")
        // Skipping the resumo lands at 2 s, inside the créditos, where the button becomes "Próximo
        // episódio".
        a.tecla("DPAD_CENTER")
        a.ver("Próximo episódio")
        a.tecla("DPAD_CENTER")
        a.ver("Laços da Vila: T1 E3, O Segredo")
        // Once E3 starts, the button shown for the end of E2 must be gone.
        assertFalse("the previous episode's skip button", a.tem("Próximo episódio"))
        a.tecla("BACK")
        a.ate("voltar aos detalhes") { a.tv.topo !is PlayerActivity }
        // "pular sozinho": the last episode (no next one) skips abertura and resumo by itself, straight to 2 s
        Library.definirPularSozinho(true)
        a.clicar("Temporada 2 · A Enchente")
        // This is the last episode, so there is no next one to jump to from the créditos.
        a.clicar("3. Reencontro")
        a.ate("as marcas") { (a.tv.topo as? PlayerActivity)?.marcasAtuais != null }
        a.tecla("DPAD_LEFT")
        // Back at 0 s, the player should already be at 00:02 with neither skip button visible; the
        // screen dump is the failure message.
        assertTrue(a.tela().toString(), a.tem("00:02 / 00:03") && !a.tem("Pular abertura") && !a.tem("Pular resumo"))
        // With nothing queued after the last episode, the player closes when the clip ends.
        a.ate("o fim da fila") { a.tv.topo !is PlayerActivity }
        // a live channel whose first URL fails plays its fallback URL
        val bom = PlayerQueue.items.last().url
        val canal = PlayerQueue.items.last().item.copy(kind = Kind.LIVE, fallbackUrls = listOf(bom))
        // The primary URL keeps the fallback's folder but points at "nada.ts", which is expected
        // to fail; the last argument 9 shows up as the "9 · " prefix on screen.
        PlayerQueue.items = listOf(PlayItem("Canal Reserva", bom.substringBeforeLast('/') + "/nada.ts", true, canal, null, 9))
        PlayerQueue.index = 0
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        a.app.startActivity(Intent(a.app, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        a.ate("o player") { a.tv.topo is PlayerActivity }
        a.ver("9 · Canal Reserva", "Ao vivo")
        // Reflection reads the private player field so the test can check which media item is
        // actually loaded.
        val p = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a.topo) as ExoPlayer
        // Both the fallback URI and a position past 500 ms are required, so a switch that never
        // plays does not pass.
        a.ate("a reserva tocando") { p.currentMediaItem?.localConfiguration?.uri.toString() == bom && p.currentPosition > 500 }
        assertFalse(a.tem("Não foi possível reproduzir"))
    }
}
