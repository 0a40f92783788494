package br.com.vellerel

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class JobsScratchTest {
    @Test fun explorar() {
        val a = Aparelho()
        a.sessao("ana")
        var frames = 0
        fun cb() { android.view.Choreographer.getInstance().postFrameCallback { frames++; cb() } }
        a.tv.ligar()
        cb()
        fun root(v: android.view.View): ViewRootForTest? = if (v is ViewRootForTest) v else if (v is android.view.ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) } else null
        for (i in 0 until 10) {
            a.tv.esperar(1000)
            val r = root(a.topo.window.decorView)!!
            val nodes = r.semanticsOwner.unmergedRootSemanticsNode.children.flatMap { it.children }
            println("T$i frames=$frames req=${a.topo.window.decorView.isLayoutRequested}/${r.view.isLayoutRequested} placed=${nodes.take(3).map { it.layoutInfo.isPlaced }} ${nodes.take(3).map { it.config.getOrNull(SemanticsProperties.Text) }} tela=${a.tela().take(4)}")
        }
        a.clicar("Depois")
        for (i in 0 until 3) {
            a.tv.esperar(1000)
            val r = root(a.topo.window.decorView)!!
            val nodes = r.semanticsOwner.unmergedRootSemanticsNode.children.flatMap { it.children }
            println("U$i frames=$frames req=${a.topo.window.decorView.isLayoutRequested}/${r.view.isLayoutRequested} placed=${nodes.take(3).map { it.layoutInfo.isPlaced }} tela=${a.tela().take(4)}")
        }
        val r = root(a.topo.window.decorView)!!
        r.measureAndLayoutForTest()
        println("V tela=${a.tela().take(6)}")
    }
}
