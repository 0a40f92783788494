// Part of the stand-in TV (stubs/device): reads and touches what is on the TV's screen — the windows of the
// foreground activity (its Compose semantics tree and its Views), draws them to a PNG.
package br.com.vellerel.stubs.tv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File

/** One text on screen; [foco] when it is inside the focused element; [clicar] performs its element's click. */
class TextoNaTela(val texto: String, val foco: Boolean, val clicar: (() -> Boolean)?)

private fun Context.atividade(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext?.atividade()
    else -> null
}

/** Root views of [topo]'s windows (its own and its dialogs), bottom first. */
fun janelas(topo: Activity): List<View> = WindowManagerGlobal.getInstance().windowViews.filter {
    it.isAttachedToWindow && it.visibility == View.VISIBLE && (it === topo.window.decorView || it.context.atividade() === topo)
}

/**
 * Lays out the Compose content of the screen's windows. Robolectric's windows have no surface, so the frames that
 * draw (and with it lay out) Compose never come: the TV does it after each step, as a real frame would.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun emDia(topo: Activity) {
    fun vista(v: View) {
        if (v is ViewRootForTest) v.measureAndLayoutForTest()
        else if (v is ViewGroup) for (i in 0 until v.childCount) vista(v.getChildAt(i))
    }
    janelas(topo).forEach { vista(it) }
}

/** Texts of the screen, in the order of the view and semantics trees. */
fun textosNaTela(topo: Activity): List<TextoNaTela> {
    emDia(topo)
    val lista = ArrayList<TextoNaTela>()
    fun semantica(no: SemanticsNode, foco: Boolean, w: Int, h: Int) {
        val cfg = no.config
        if (cfg.getOrNull(SemanticsProperties.InvisibleToUser) != null) return
        val b = no.boundsInWindow
        if (b.width <= 0f || b.height <= 0f || b.right <= 0f || b.bottom <= 0f || b.left >= w || b.top >= h) return
        val focado = foco || cfg.getOrNull(SemanticsProperties.Focused) == true
        // a text field shows as [its text]
        val textos = cfg.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: cfg.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotBlank() }
        if (textos.isNotEmpty()) {
            var n: SemanticsNode? = no
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            val acao = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
            val pedirFoco = n?.config?.getOrNull(SemanticsActions.RequestFocus)?.action
            textos.forEach { t -> lista += TextoNaTela(t, focado, acao?.let { { pedirFoco?.invoke(); it() } }) }
        }
        no.children.forEach { semantica(it, focado, w, h) }
    }
    fun vista(v: View) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is ViewRootForTest -> semantica(v.semanticsOwner.unmergedRootSemanticsNode, false, v.view.rootView.width, v.view.rootView.height)
            v is TextView -> if (v.text.isNotBlank() || v is EditText) {
                var c: View? = v
                while (c != null && !c.isClickable) c = c.parent as? View
                lista += TextoNaTela(if (v is EditText) "[${v.text}]" else v.text.toString(), v.hasFocus(), c?.let { { it.requestFocus(); it.performClick() } })
            }
            v is ViewGroup -> for (i in 0 until v.childCount) vista(v.getChildAt(i))
        }
    }
    janelas(topo).forEach { vista(it) }
    return lista
}

/** Clicks the element showing [texto] (exact, then ignoring case, then containing it); the topmost window wins. */
fun clicarTexto(topo: Activity, texto: String): Boolean {
    val clicaveis = textosNaTela(topo).filter { it.clicar != null }.reversed()
    val alvo = clicaveis.firstOrNull { it.texto == texto }
        ?: clicaveis.firstOrNull { it.texto.equals(texto, ignoreCase = true) }
        ?: clicaveis.firstOrNull { it.texto.contains(texto, ignoreCase = true) }
    return alvo?.clicar?.invoke() ?: false
}

/** Types [texto] into the focused text field (Compose or EditText). */
fun digitarTexto(topo: Activity, texto: String): Boolean {
    emDia(topo)
    fun semantica(no: SemanticsNode): Boolean {
        val cfg = no.config
        if (cfg.getOrNull(SemanticsProperties.Focused) == true) {
            cfg.getOrNull(SemanticsActions.InsertTextAtCursor)?.action?.let { return it(AnnotatedString(texto)) }
            cfg.getOrNull(SemanticsActions.SetText)?.action?.let {
                val atual = cfg.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
                return it(AnnotatedString(atual + texto))
            }
        }
        return no.children.any { semantica(it) }
    }
    fun vista(v: View): Boolean = when {
        v is ViewRootForTest -> semantica(v.semanticsOwner.unmergedRootSemanticsNode)
        v is EditText && v.isFocused -> { v.append(texto); true }
        v is ViewGroup -> (0 until v.childCount).any { vista(v.getChildAt(it)) }
        else -> false
    }
    return janelas(topo).reversed().any { vista(it) }
}

/** Draws the windows on screen (dialogs included, over their dim) into [arquivo]. */
fun fotografar(topo: Activity, arquivo: File): File {
    val tela = topo.window.decorView
    val bitmap = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    for (v in janelas(topo)) {
        val lp = v.layoutParams as? WindowManager.LayoutParams
        if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(lp.dimAmount, 0f, 0f, 0f))
        // the stand-in window manager does not place windows: put each where its gravity asks
        val r = Rect()
        if (v === tela || lp == null) r.set(0, 0, v.width, v.height)
        else Gravity.apply(lp.gravity, v.width, v.height, Rect(0, 0, tela.width, tela.height), lp.x, lp.y, r)
        canvas.save()
        canvas.translate(r.left.toFloat(), r.top.toFloat())
        v.draw(canvas)
        canvas.restore()
    }
    arquivo.parentFile?.mkdirs()
    arquivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return arquivo
}
