/*
 * Runs end-to-end account tests on Aparelho. Each test builds a fresh device with reset seed data
 * and saves a session for a seeded login, then turns the app on. It then drives the app through
 * clicks, keys and typing. Results are checked on screen and also through NativaApi on the server
 * or in Prefs. Server checks poll with ate, because the app sends its changes in the background.
 */
package br.com.vellerel

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import br.com.vellerel.data.NativaApi
import br.com.vellerel.data.Prefs
import br.com.vellerel.data.ResultadoInstalacao
import br.com.vellerel.stubs.tv.clicarTexto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Favourites/history synced per profile, profiles, new-episode notices, self-update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELA)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContaTest {
    @Test fun minhaListaEHistoricoDoServidor() {
        val a = Aparelho()
        // Ana's seed data starts with three favourites, which the home shelf shows as "Minha lista
        // ·  3".
        val token = a.sessao("ana")
        a.ligar()
        a.ver("Continuar assistindo", "Laços da Vila", "Temporada 1, episódio 2") // the server's history merged at start
        a.clicar("Minha lista")
        a.ver("Minha lista  ·  3", "Rede Sol", "Fuga pela Serra", "Ninja da Vila")
        a.clicar("Fuga pela Serra")
        a.clicar("Na minha lista")
        a.ver("Minha lista")
        // Polls because removing the favourite reaches the server in the background. Only the two
        // other seed favourites may remain.
        a.ate("o servidor tirar o favorito") {
            runBlocking { NativaApi.obterDadosPerfil(token, 11) }.favoritos.map { it.key }.toSet() == setOf("LIVE:101", "SERIES:302")
        }
        // Going back to the list shows the count dropping from 3 to 2 and the film gone.
        a.tecla("BACK")
        a.ver("Minha lista  ·  2")
        assertFalse(a.tem("Fuga pela Serra"))
    }

    @Test fun perfis() {
        // Caio starts with no profile in use, so the picker opens and cannot be dismissed until a
        // profile is chosen.
        val a = Aparelho()
        val token = a.sessao("caio")
        a.ligar()
        a.ver("Quem está assistindo?", "Caio", "Kids (infantil)", "Novo perfil")
        a.clicar("Kids (infantil)")
        a.sumir("Quem está assistindo?")
        // The chosen profile's id is written to Prefs as soon as the picker closes.
        assertEquals(22L, Prefs(a.app).perfilId)
        a.clicar("Kids")
        a.clicar("Novo perfil")
        a.ver("Nome do perfil")
        // clicarTexto returns false here because "Criar" is disabled while the name is blank.
        assertFalse("Criar desabilitado sem nome", clicarTexto(a.topo, "Criar"))
        a.escrever(0, "Vovó")
        a.clicar("Criar")
        a.sumir("Nome do perfil")
        a.ver("Vovó")
        // single fails if no profile, or more than one, is named "Vovó". The new profile must also
        // become the one in use.
        val criado = runBlocking { NativaApi.listarPerfis(token) }.single { it.nome == "Vovó" }
        assertEquals(criado.id, Prefs(a.app).perfilId)
    }

    @Test fun avisosDeEpisodioNovo() {
        val a = Aparelho()
        val token = a.sessao("ana")
        a.ligar()
        val nm = shadowOf(a.app.getSystemService(NotificationManager::class.java))
        // Allows up to 40 s for the first notification. The 2 s run afterwards gives a second one
        // time to appear before single requires exactly one.
        a.ate("a notificação", 40) { nm.allNotifications.isNotEmpty() }
        a.rodar(2000)
        val n = nm.allNotifications.single()
        assertEquals("Novo episódio disponível!", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("Ninja da Vila recebeu novos episódios"))
        a.clicar("Avisos")
        a.ver("Avisos de episódios")
        // The series with a new episode comes first. Each row shows its title, its status and an
        // "Abrir" button.
        assertEquals(
            listOf("Ninja da Vila", "Saiu episódio novo", "Abrir", "Laços da Vila", "Sem episódio novo desde a última vez", "Abrir"),
            a.tela().dropWhile { it != "Avisos de episódios" }.drop(1),
        )
        // The dialog's focus effect has put focus on the first "Abrir", so the centre key opens
        // Ninja da Vila.
        a.tecla("DPAD_CENTER") // the first row's "Abrir"
        a.ver("Trailer", "Acompanhando")
        // Opening a series marks it as seen, so once the server is updated no notice has a new
        // episode.
        a.ate("visto no servidor") { runBlocking { NativaApi.obterDadosPerfil(token, 11) }.avisos.none { it.temNovo } }
        a.tecla("BACK")
        a.clicar("Avisos")
        a.ate("nenhum episódio novo") { a.tela().count { it == "Sem episódio novo desde a última vez" } == 2 }
    }

    @Test fun atualizacao() {
        // Starting with aviso = true leaves the new-version notice up instead of answering
        // "Depois".
        val a = Aparelho().ligar(aviso = true)
        a.ver("Versão 0.4.0 disponível", "Guia de programação mais rápido e correções no player.", "Depois")
        a.clicar("Atualizar")
        a.ver("Na primeira vez, a TV pede para liberar a instalação.")
        a.clicar("Abrir configuração")
        // Without install permission, the first step opens the unknown-sources settings for the
        // app's package. The test then grants the permission through the shadow package manager.
        assertTrue(a.atividades().contains("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:br.com.vellerel"))
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(true)
        a.clicar("Continuar")
        val instalador = a.app.packageManager.packageInstaller
        a.ate("a sessão de instalação") { instalador.allSessions.isNotEmpty() }
        a.ver("Atualizar")
        // the system asks for the user's confirmation through the session's receiver
        a.app.sendBroadcast(
            Intent(a.app, ResultadoInstalacao::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")),
        )
        a.rodar(300)
        assertTrue(a.atividades().contains("android.content.pm.action.CONFIRM_INSTALL"))
        // "Depois" closes the notice after the install has started.
        a.clicar("Depois")
        a.sumir("Versão 0.4.0 disponível")
    }
}
