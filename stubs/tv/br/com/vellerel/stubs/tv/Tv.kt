// Stand-in for the TV (started by stubs/device): the stand-in servers, MainActivity under Robolectric (SDK 35,
// native graphics, 1920x1080) with an activity stack, the decoder stand-in, and remote-control commands, one a line,
// from a script file or standard input. When the app's last activity closes, the TV stays on at its home screen, the
// app's process and saved data kept, until `launch` opens the app again.
package br.com.vellerel.stubs.tv

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import br.com.vellerel.MainActivity
import br.com.vellerel.stubs.Servidores
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowUiAutomation

/** The TV: an activity stack driven by remote-control commands. */
class Televisao(private val out: PrintStream = System.out) {
    private companion object {
        val CODIGO = Regex("[A-Z0-9]+([- ][A-Z0-9]+)*")
        const val CONTROLE = 1 // the remote control's input device
    }
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val pilha = ArrayList<ActivityController<out Activity>>()
    private val iniciadas = ArrayList<String>() // intents started for other apps / the system
    val topo: Activity? get() = pilha.lastOrNull()?.get()

    /** Starts the servers and the decoder, then the app as the TV's launcher does. */
    fun ligar() {
        Servidores.iniciar()
        instalarDecodificador()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a remote control, no touch screen
        lancar()
    }

    /** Opens MainActivity as the TV's launcher does. */
    private fun lancar() {
        abrir(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClass(app, MainActivity::class.java))
        esperar(300)
    }

    @Suppress("UNCHECKED_CAST")
    private fun abrir(intent: Intent) {
        val cls = Class.forName(intent.component!!.className, true, app.classLoader) as Class<Activity>
        val anterior = pilha.lastOrNull()
        anterior?.pause()
        pilha += Robolectric.buildActivity(cls, intent).setup()
        anterior?.stop()
    }

    /** Launches the app's own started activities, notes the others, pops finished ones. */
    private fun pilhaEmDia() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.component?.packageName == app.packageName) { abrir(i); continue }
            var nota = listOfNotNull(i.action, i.dataString, i.component?.flattenToShortString(), i.extras?.keySet()?.joinToString(prefix = "extras ")).joinToString(" ")
            if (i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES || i.action == Settings.ACTION_SECURITY_SETTINGS) {
                // the settings screen: the user allows installs from this app and comes back
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                nota += " (installs from this app allowed)"
            }
            iniciadas += nota
        }
        while (pilha.isNotEmpty() && pilha.last().get().isFinishing) {
            pilha.removeAt(pilha.lastIndex).pause().stop().destroy()
            pilha.lastOrNull()?.restart()?.resume()?.topActivityResumed(true)
            if (pilha.isEmpty()) out.println("  the app was closed; the TV is at its home screen (launch opens the app)")
        }
    }

    /** Lets the main looper, the app's threads and the player run [ms] of real time, in small steps (the app closed too). */
    fun esperar(ms: Long) {
        val fim = System.nanoTime() + ms * 1_000_000
        var antes = System.nanoTime()
        while (true) {
            pilhaEmDia()
            if (System.nanoTime() >= fim) break
            Thread.sleep(5)
            val agora = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((agora - antes) / 1_000_000).coerceIn(5, 100)))
            topo?.let { emDia(it) }
            antes = agora
        }
    }

    /** The remote control as an input device (Compose's text fields move focus on D-pad keys only from such a device). */
    private val controle by lazy {
        InputDevice.Builder().setId(CONTROLE).setName("Controle remoto").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build()
    }

    private fun tecla(nome: String) {
        val codigo = KeyEvent.keyCodeFromString("KEYCODE_$nome")
        require(codigo != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $nome" }
        val t = SystemClock.uptimeMillis()
        for (acao in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            topo?.let { emDia(it) }
            val evento = KeyEvent(t, t, acao, codigo, 0, 0, CONTROLE, 0, 0, InputDevice.SOURCE_DPAD)
            shadowOf(evento).setDevice(controle)
            ShadowUiAutomation.injectInputEvent(evento)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Reads the TV code from the screen and confirms it on the stand-in site as a phone would. */
    private fun celular(login: String, senha: String) {
        // a code is a short upper-case/digit word (groups may be split by '-' or a space), like "6YE2YV"
        val codigos = textosNaTela(topo!!).map { it.texto.trim() }.filter { it.length in 4..12 && CODIGO.matches(it) }.distinct()
        if (codigos.isEmpty()) return out.println("  no TV code on screen")
        for (c in codigos) {
            val r = runCatching { Servidores.confirmarNoCelular(c, login, senha) }
            out.println("  code $c: " + r.getOrElse { "refused: ${it.message}" })
            if (r.isSuccess) return
        }
    }

    private fun atividade() {
        out.println("  foreground: ${topo?.javaClass?.name}")
        pilha.reversed().drop(1).forEach { out.println("  under it: ${it.get().javaClass.name}") }
        iniciadas.forEach { out.println("  started: $it") }
        app.packageManager.packageInstaller.allSessions.forEach {
            out.println("  install session #${it.sessionId}: ${it.appPackageName ?: "?"} progress ${it.progress} active ${it.isActive}")
        }
    }

    private fun notificacoes() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).allNotifications.forEach { n ->
            out.println("  [${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    /** Runs one command; false when the TV is to be turned off. */
    fun comando(linha: String): Boolean {
        val l = linha.trim()
        if (l.isEmpty() || l.startsWith("#")) return true
        val cmd = l.substringBefore(' ')
        val arg = l.substringAfter(' ', "").trim()
        out.println("> $l")
        if (pilha.isEmpty() && cmd in setOf("key", "click", "type", "shot", "screen", "phone")) {
            out.println("  the app is closed; launch opens it")
            return true
        }
        try {
            when (cmd) {
                "key" -> { tecla(arg); esperar(300) }
                "click" -> { if (!clicarTexto(topo!!, arg)) out.println("  nothing to click with \"$arg\""); esperar(300) }
                "type" -> { if (!digitarTexto(topo!!, arg)) out.println("  no text field has focus"); esperar(300) }
                "wait" -> esperar((arg.toDouble() * 1000).toLong())
                "shot" -> out.println("  " + fotografar(topo!!, File("target/shots/$arg.png")).path)
                "screen" -> textosNaTela(topo!!).forEach { out.println((if (it.foco) "  » " else "    ") + it.texto) }
                "phone" -> arg.split(Regex("\\s+")).let { celular(it[0], it.getOrElse(1) { "" }); esperar(300) }
                "activity" -> atividade()
                "notifications" -> notificacoes()
                "launch" -> if (pilha.isEmpty()) lancar() else out.println("  the app is already open; launch brings nothing new")
                "quit" -> return false
                else -> out.println("  unknown command; use key, click, type, wait, shot, screen, phone, activity, notifications, launch, quit")
            }
        } catch (e: Throwable) {
            out.println("  error: $e")
            e.printStackTrace()
        }
        return true
    }
}

/** Robolectric runs the TV as a single "test"; the commands come from -Dtv.script or standard input. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS, which trusts the stand-in servers' certificate
class Tv {
    @Test
    fun ligar() {
        val script = System.getProperty("tv.script").orEmpty()
        val fila = LinkedBlockingQueue<String>()
        Thread {
            (if (script.isEmpty()) System.`in`.bufferedReader() else File(script).bufferedReader()).useLines { ls -> ls.forEach { fila.put(it) } }
            fila.put("quit")
        }.apply { isDaemon = true }.start()
        val tv = Televisao()
        tv.ligar()
        while (true) {
            // between commands the TV keeps running
            val linha = fila.poll()
            if (linha == null) runCatching { tv.esperar(50) }.onFailure { it.printStackTrace() }
            else if (!tv.comando(linha)) break
        }
    }
}

fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("tv.script", it) }
    val r = JUnitCore().run(Tv::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
