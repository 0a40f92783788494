/*
 * Robolectric tests of signing in and out: code sign-in confirmed from outside, username and
 * password, a saved session that is refused or cannot load a list, offline start from a saved
 * list, logout, and the demo list. The on-screen QR is read back by drawing the window into a
 * bitmap and decoding it with ZXing, then compared with NativaApi.linkDoCodigo. Servidores drives
 * the server side: it confirms codes and toggles an outage. Prefs is checked for what sign-in and
 * logout leave on the device.
 */
package br.com.vellerel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import br.com.vellerel.data.NativaApi
import br.com.vellerel.data.Prefs
import br.com.vellerel.data.Recusado
import br.com.vellerel.stubs.Servidores
import br.com.vellerel.stubs.tv.clicarTexto
import br.com.vellerel.ui.MainViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Code sign-in, password sign-in, resuming a session, logout, demo list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELA)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    /**
     * The first screen text made of exactly six uppercase letters or digits; null while no code is
     * shown, which the waits below depend on.
     */
    private fun Aparelho.codigo() = tela().firstOrNull { Regex("[A-Z0-9]{6}").matches(it) }

    /** The QR on screen, read back as a phone camera would. */
    private fun Aparelho.qr(): String {
        // Draws the decor view into an ARGB bitmap and decodes its pixels; this relies on the
        // class's NATIVE graphics mode producing real pixels, and decode throws if no QR is found.
        val v = topo.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    @Test fun codigoConfirmadoNoCelularEntraSozinho() {
        val a = Aparelho().ligar()
        a.ate("um código") { a.codigo() != null }
        val primeiro = a.codigo()!!
        assertEquals(NativaApi.linkDoCodigo(primeiro), a.qr())
        a.clicar("Gerar outro código")
        // A new code must differ from the first one, not just be present.
        a.ate("outro código") { a.codigo().let { it != null && it != primeiro } }
        val codigo = a.codigo()!!
        assertEquals(NativaApi.linkDoCodigo(codigo), a.qr())
        assertThrows(IOException::class.java) { Servidores.confirmarNoCelular(codigo, "ana", "errada") }
        a.rodar(4000) // a poll or more at the server's interval: still waiting
        assertEquals(codigo, a.codigo())
        // Only this confirmation is needed: the TV then enters on its own, without any click.
        Servidores.confirmarNoCelular(codigo, "ana", "1234")
        a.ver("Continuar assistindo", "Ana")
        assertTrue(Prefs(a.app).token != null)
    }

    @Test fun usuarioESenha() {
        val a = Aparelho().ligar()
        a.clicar("Usar usuário e senha")
        a.escrever(0, "ana")
        // clicarTexto returns false here because "Entrar" cannot be clicked while the password
        // field is empty.
        assertFalse("Entrar desabilitado sem senha", clicarTexto(a.topo, "Entrar"))
        a.escrever(1, "4321")
        a.clicar("Entrar")
        a.ver("Usuário ou senha incorretos.")
        // Field 1 is overwritten after the failed attempt, and the same username is kept.
        a.escrever(1, "1234")
        a.clicar("Entrar")
        a.ver("Continuar assistindo", "Ana")
    }

    /**
     * A session without a list shows an error screen while the server still lists a single
     * profile. Once the session is ended elsewhere, retrying shows "Sessão expirada" and clears
     * the saved token.
     */
    @Test fun sessaoSalvaSemListaERecusada() {
        val a = Aparelho()
        val token = a.sessao("bia")
        a.ligar()
        a.ver("Não deu para abrir a lista", "Sua conta ainda não tem lista. Fale com o revendedor.", "Sair da conta")
        assertEquals(listOf("Principal"), runBlocking { NativaApi.listarPerfis(token) }.map { it.nome })
        runBlocking { NativaApi.sair(token) } // the session is ended elsewhere
        a.clicar("Tentar de novo")
        a.ver("Sessão expirada. Entre de novo.", "Gerar outro código")
        assertNull(Prefs(a.app).token)
    }

    @Test fun servidorForaDoArAbreAUltimaListaSalva() {
        val a = Aparelho()
        val token = a.sessao("ana")
        // The list fetched for this session is saved on the device before the server is taken
        // down, so ligar has it to fall back on.
        Prefs(a.app).save(runBlocking { NativaApi.lista(token) }!!)
        Servidores.contaForaDoAr(true)
        a.ligar()
        a.ver("Principal", "Noite no Porto", "Fuga pela Serra") // the offline profile and the saved list's catalog
    }

    @Test fun sairDaConta() {
        val a = Aparelho()
        val token = a.sessao("ana")
        a.ligar().ver("Continuar assistindo")
        assertTrue(Prefs(a.app).load() != null)
        a.clicar("Sair")
        a.ver("Entre no Nativa Play", "Gerar outro código")
        // Logout clears the token and the saved list and resets perfilId to 0.
        Prefs(a.app).let { assertNull(it.token); assertNull(it.load()); assertEquals(0L, it.perfilId) }
        // runCatching makes the condition true only when conferir fails with Recusado; success or
        // any other error keeps the wait going.
        a.ate("o servidor encerrar a sessão") { runCatching { runBlocking { NativaApi.conferir(token) } }.exceptionOrNull() is Recusado }
    }

    @Test fun listaDeDemonstracao() {
        val a = Aparelho().ligar()
        a.ver("Gerar outro código")
        // Passes only in a non-debug build in which the demo list entry is not shown.
        assertFalse("só no build de teste", BuildConfig.DEBUG || a.tem("Lista de demonstração"))
        // The ViewModelProvider of the running MainActivity returns the same MainViewModel the
        // screen uses, so loading the test list here changes what the screen shows.
        ViewModelProvider(a.topo as MainActivity)[MainViewModel::class.java].listaDeTeste()
        a.clicar("Ao vivo")
        a.ver("Canal Demo 1", "Canal Demo Escola", "Demonstração", "Programação fictícia, gerada só para testar o guia no modo dev.")
    }
}
