package br.com.vellerel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsScratchTest {
    @Test fun explorar() {
        val a = Aparelho()
        a.ligar()
        a.rodar(3000)
        br.com.vellerel.stubs.tv.fotografar(a.topo, java.io.File("/tmp/jt-login2.png"))
        println("TELA " + a.tela())
        a.sessao("ana")
        a.tv.topo!!.finish(); a.rodar(500)
        a.ligar()
        a.rodar(5000)
        br.com.vellerel.stubs.tv.fotografar(a.topo, java.io.File("/tmp/jt-home2.png"))
        println("TELA2 " + a.tela())
    }
}
