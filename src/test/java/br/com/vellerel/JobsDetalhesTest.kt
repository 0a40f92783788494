package br.com.vellerel

import br.com.vellerel.data.NativaApi
import br.com.vellerel.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J8 details, J9 playback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELA)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsDetalhesTest {
    private fun Aparelho.abrir(busca: String, titulo: String) {
        escrever(0, busca)
        clicar(titulo)
        ver("Trailer")
    }

    @Test fun j8_detalhesDeFilmeEDeSerie() {
        val a = Aparelho()
        val token = a.sessao("ana")
        a.ligar()
        a.abrir("porto", "Noite no Porto")
        a.ver("Acusado de um roubo no cais, um estivador tem uma única noite para achar o verdadeiro culpado.", "1h 48min", "14")
        a.ver("Assistir", "Minha lista", "Remover progresso") // 1.2 s watched: still "Assistir"
        a.clicar("Remover progresso")
        a.sumir("Remover progresso")
        a.ate("o progresso sair do servidor") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.historico.none { it.item.key == "MOVIE:201" }
        }
        a.clicar("Trailer")
        assertTrue(a.atividades().contains("android.intent.action.VIEW https://www.youtube.com/watch?v=porto2019tr"))
        a.tecla("BACK")
        a.abrir("laços", "Laços da Vila")
        a.ver("Continuar T1 E2", "Temporada 1 · Chegada", "Temporada 2 · A Enchente", "1. A Mudança", "2. A Festa Junina", "Acompanhando")
        a.clicar("Temporada 2 · A Enchente")
        a.ver("1. Volta às Aulas", "3. Reencontro")
    }

    @Test fun j9_episodiosEmOrdemPulandoFillersEFilmeAteOFim() {
        val a = Aparelho()
        val token = a.sessao("ana")
        a.ligar()
        a.abrir("ninja", "Ninja da Vila")
        a.ver("Temporada 1 · O Aprendiz", "4. Festival de Lanternas", "Filler")
        a.clicar("Assistir")
        a.ver("Pular os fillers?")
        a.clicar("Pular fillers")
        a.ate("o player") { a.tv.topo is PlayerActivity }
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
        a.ver("Noite no Porto", "00:01 / 00:03")
        a.tecla("DPAD_RIGHT")
        a.ate("voltar aos detalhes") { a.tv.topo !is PlayerActivity }
        a.sumir("Remover progresso")
        a.ate("o filme sair do histórico no servidor") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.historico.none { it.item.key == "MOVIE:201" }
        }
    }
}
