package br.com.vellerel

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import br.com.vellerel.data.Metadata
import br.com.vellerel.data.NativaApi
import br.com.vellerel.data.Prefs
import br.com.vellerel.stubs.Servidores
import br.com.vellerel.stubs.tv.Televisao
import br.com.vellerel.stubs.tv.clicarTexto
import br.com.vellerel.stubs.tv.janelas
import br.com.vellerel.stubs.tv.textosNaTela
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** The TV the app's layouts are made for: 1920x1080 px at density 1.5 (at 960x540 dp the login panel and the top bar overflow). */
const val TELA = "w1280dp-h720dp-hdpi"

/** The job tests' TV: the stand-in TV of stubs/tv on the stand-in servers (seed data), with waits and screen reading. */
class Aparelho {
    private val saida = ByteArrayOutputStream()
    val tv = Televisao(PrintStream(saida, true, "UTF-8"))
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Throws when the TV has no top activity.
     */
    val topo get() = tv.topo!!

    init {
        Servidores.reiniciarDados()
        destravarCompose()
        // the ViewModel factory singleton keeps the first test's Application; the app's saved data of an earlier test
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // commit() writes synchronously, so the clear is on disk before the app reads these
        // preferences.
        for (n in listOf("vellerel", "library", "nativa_notificacoes")) app.getSharedPreferences(n, 0).edit().clear().commit()
        Metadata.cache.clear() // an earlier test's titles, fetched maybe with a server down
    }

    /**
     * Robolectric reuses the sandbox's main thread between tests and drops its pending messages at the end of each test;
     * Compose's main-thread dispatchers (kept in statics) can be left waiting for a dropped message and then never run
     * again (nothing recomposes). Clear their "already posted" flags and let them post again.
     */
    private fun destravarCompose() {
        val cls = AndroidUiDispatcher::class.java
        // This is the dispatcher bound to the calling thread, read from AndroidUiDispatcher's
        // thread-local.
        val atual = (cls.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).get() as CoroutineContext
        // On the main thread both entries are the same dispatcher, and distinct resets it only
        // once.
        for (d in listOf(AndroidUiDispatcher.Main, atual).map { it[ContinuationInterceptor] as AndroidUiDispatcher }.distinct()) {
            for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) cls.getDeclaredField(f).apply { isAccessible = true }.set(d, false)
            // Posting an empty task makes the dispatcher schedule its trampoline and frame
            // dispatch again.
            d.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    /** A session of [login] (password 1234) saved as the app saves it, so the app resumes it at start. */
    fun sessao(login: String): String = runBlocking { NativaApi.entrar(login, "1234") }.also { Prefs(app).token = it }

    /** Turns the TV on (MainActivity); unless [aviso], answers "Depois" to the new-version notice every start shows. */
    fun ligar(aviso: Boolean = false): Aparelho {
        tv.ligar()
        // Lets the first screen compose and lay out before looking for "Depois".
        rodar(100)
        if (!aviso) clicar("Depois")
        return this
    }

    fun tela(): List<String> = textosNaTela(topo).map { it.texto }
    fun tem(t: String) = tela().any { it.contains(t) }

    /** Lets the TV run until [cond] holds (at most [seg] s of real time). */
    fun ate(o: String, seg: Int = 30, cond: () -> Boolean) {
        // Uses a Long product so the deadline is computed in Long milliseconds.
        val fim = System.currentTimeMillis() + seg * 1000L
        while (!cond()) {
            // Reading the screen can throw, for example with no top activity. The failure message
            // is still built, with null in place of the text.
            if (System.currentTimeMillis() > fim) fail("esperava $o; na tela: ${runCatching { tela() }.getOrNull()}")
            rodar(100)
        }
    }

    /** Lets the TV run [ms]; the Compose windows are laid out every step, as the screen's frames would do. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun rodar(ms: Long) {
        val fim = System.nanoTime() + ms * 1_000_000
        // Runs at least one 50 ms step, even for ms = 0.
        do {
            tv.esperar(50)
            tv.topo?.let { t -> janelas(t).forEach { raizes(it).forEach { r -> r.measureAndLayoutForTest() } } }
        } while (System.nanoTime() < fim)
    }

    private fun raizes(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { raizes(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun ver(vararg t: String) = t.forEach { x -> ate("\"$x\"") { tem(x) } }
    fun sumir(t: String) = ate("sumir \"$t\"") { !tem(t) }

    fun clicar(t: String) {
        ver(t)
        // ver has already waited for the text, so a failure here means the text was found but no
        // clickable node held it.
        if (!clicarTexto(topo, t)) fail("não deu para clicar em \"$t\"")
        rodar(200)
    }

    fun tecla(vararg k: String) = k.forEach { tv.comando("key $it"); rodar(100) }

    /** Started intents of other apps, as the TV lists them ("activity"). */
    fun atividades(): String {
        // Cleared first so only this command's output is returned.
        saida.reset()
        tv.comando("activity")
        return saida.toString("UTF-8")
    }

    /** Writes [texto] into the [i]-th text field on screen, topmost window (dialog) first. */
    fun escrever(i: Int, texto: String) {
        val campos = ArrayList<SemanticsNode>()
        fun no(n: SemanticsNode) {
            if (n.config.getOrNull(SemanticsActions.SetText) != null) campos += n
            n.children.forEach { no(it) }
        }
        // Windows are reversed so a dialog's fields come before those of the screen beneath it,
        // making index 0 the dialog's first field.
        janelas(topo).reversed().flatMap { raizes(it) }.forEach { no(it.semanticsOwner.unmergedRootSemanticsNode) }
        // Throws IndexOutOfBoundsException when fewer than i + 1 fields are on screen.
        campos[i].config[SemanticsActions.SetText].action!!(AnnotatedString(texto))
        rodar(200)
    }
}
