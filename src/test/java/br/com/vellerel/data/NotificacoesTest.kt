/*
 * Checks that verificarNovosEpisodios posts one notification per new release of a followed series.
 * Running again with the same added date posts nothing. Storing -1 under the series key in the
 * "nativa_notificacoes" preferences silences it. The notification permission is granted first, and
 * each round clears the shadow NotificationManager so only that round's texts are counted.
 */
package br.com.vellerel.data

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificacoesTest {
    @Test fun umaNotificacaoPorLancamentoEMenosUmCala() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        Library.init(app, "t-notif")
        Library.configurarSessao(null, null)
        val serie = Item("302", "Ninja da Vila", null, "21", Kind.SERIES)
        Library.alternarAvisoSerie(serie)
        // This series is followed but never appears in the catalog, so it should never be
        // notified.
        Library.alternarAvisoSerie(Item("303", "Sem Novidade", null, "21", Kind.SERIES))
        val agora = System.currentTimeMillis() / 1000
        // Builds a catalog holding only series 302 with added set to now + the given seconds, runs
        // the check and returns the text of each posted notification.
        fun rodada(added: Long): List<String> {
            nm.cancelAll()
            val cat = Catalog(Section(emptyList(), emptyList()), Section(emptyList(), emptyList()),
                Section(emptyList(), listOf(serie.copy(added = agora + added))))
            runBlocking { NotificacoesNativa.verificarNovosEpisodios(app, cat) }
            return shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        }
        val primeira = rodada(60)
        assertEquals(1, primeira.size)
        assertTrue(primeira[0].startsWith("Ninja da Vila recebeu novos episódios"))
        assertEquals(0, rodada(60).size)
        // A later added date counts as a new release, so one notification is posted again.
        assertEquals(1, rodada(120).size)
        // Writing -1 for this series' key mutes it, so even the later release at +500 posts
        // nothing.
        app.getSharedPreferences("nativa_notificacoes", Context.MODE_PRIVATE).edit().putLong("notif_SERIES:302", -1).commit()
        assertEquals(0, rodada(500).size)
    }
}
