package br.com.vellerel

import br.com.vellerel.data.NativaApi
import br.com.vellerel.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Catalog load and tidy-up, home, live TV and guide, movies/series browse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELA)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogoTest {
    @Test fun listaM3uArrumada() {
        val a = Aparelho()
        a.sessao("caio")
        a.ligar()
        a.clicar("Caio")
        a.clicar("Ao vivo")
        // HD/SD of the same channel merged: 7 lines, 5 channels, numbered in order
        a.ver("Todos os canais", "Abertos", "Notícias", "Esportes", "1  Rede Sol", "5  Arena Esporte")
        // The count is the line right after the category label: 5 merged channels.
        assertEquals("5", a.tela()[a.tela().indexOf("Todos os canais") + 1])
        assertFalse(a.tem("Rede Sol SD") || a.tem("6  "))
        // the guide named by the list (gzip) fills the timeline
        a.ate("o guia") { listOf("Bom Dia Sol", "Sessão da Tarde", "Novela das Seis", "Jornal do Sol").any { a.tem(it) } }
        a.clicar("Séries")
        a.ver("Animes", "Ninja da Vila", "Drama", "Laços da Vila")
        a.clicar("Filmes")
        a.ver("Ação", "Noite no Porto", "Comédia", "O Casamento da Tia Lurdes")
        // No "S01E01" text is left on the Filmes screen.
        assertFalse(a.tem("S01E01"))
    }

    @Test fun inicioComDestaqueFileirasEBusca() {
        val a = Aparelho()
        a.sessao("ana")
        a.ligar()
        a.ver("Início", "Ao vivo", "Filmes", "Séries", "Minha lista", "Continuar assistindo", "Minha lista  ·  3")
        a.ver("Série  ·  2022  ·  Drama  ·  ★ 8.1") // the focused card's hero: Laços da Vila
        a.tecla("DPAD_RIGHT")
        a.ver("Filme  ·  2019")
        a.tecla("DPAD_DOWN", "DPAD_DOWN")
        a.ver("Reels: séries verticais", "Amor em 60 Segundos") // no "Recomendados": nothing in the catalog shares a category or genre
        a.escrever(0, "vila")
        a.ver("Laços da Vila", "Ninja da Vila")
        assertFalse(a.tem("Noite no Porto"))
        a.escrever(0, "xyz")
        a.ver("Nada encontrado para \"xyz\".")
    }

    @Test fun aoVivoGuiaFavoritoEZapping() {
        val a = Aparelho()
        val token = a.sessao("ana")
        a.ligar()
        a.clicar("Ao vivo")
        a.ver("Todos os canais", "Favoritos", "Abertos", "Notícias", "Esportes", "1  Rede Sol", "6  Canal do Campo")
        a.ver("Sem informação") // the guide's gap in Mundo Notícias
        a.clicar("Guia")
        a.tecla("DPAD_DOWN", "DPAD_DOWN") // into the guide, then to channel 2
        // While the channel's preview is open, its name shows twice: once in the list row and once
        // in the preview.
        a.ate("a prévia do canal 2") { a.tela().count { it == "2  TV Vale" } == 2 }
        a.tecla("MENU")
        // Waits on the server's profile data rather than the screen, because the favorite is saved
        // remotely.
        a.ate("favorito no servidor") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.favoritos.any { it.key == "LIVE:103" }
        }
        // The Favoritos count now reads 2.
        assertEquals("2", a.tela()[a.tela().indexOf("Favoritos") + 1])
        a.tecla("DPAD_CENTER")
        a.ate("o player") { a.tv.topo is PlayerActivity }
        a.ver("2 · TV Vale")
        // In the player, DPAD_DOWN moves to the next channel, from 2 to 3. Two DPAD_UP presses go
        // back down to 1.
        a.tecla("DPAD_DOWN")
        a.ver("3 · Jornal 24h")
        a.tecla("DPAD_UP", "DPAD_UP")
        a.ver("1 · Rede Sol")
    }

    @Test fun filmesVerTodosEDetalhes() {
        val a = Aparelho()
        a.sessao("ana")
        a.ligar()
        a.clicar("Filmes")
        a.ver("Ação  ·  2", "Comédia  ·  2", "Noite no Porto", "Fuga pela Serra")
        a.tecla("DPAD_DOWN", "DPAD_CENTER") // down from the tab lands on the first shelf's "Ver todos"
        a.ver("Ação", "2 títulos", "Noite no Porto", "Fuga pela Serra")
        a.clicar("Fuga pela Serra")
        a.ver("Perseguidos por uma quadrilha, dois irmãos cruzam a serra a pé.", "Assistir", "Trailer")
        a.tecla("BACK")
        a.ver("2 títulos")
        a.tecla("BACK")
        a.ver("Comédia  ·  2")
    }
}
