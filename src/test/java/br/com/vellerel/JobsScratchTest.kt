package br.com.vellerel

import br.com.vellerel.data.Atualizacao
import br.com.vellerel.data.NativaApi
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELA)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
class JobsScratchTest {
    fun x(n: String) {
        val a = Aparelho()
        println("$n conferir=" + runCatching { runBlocking { Atualizacao.conferir() }.toString().take(30) })
        println("$n codigo=" + runCatching { runBlocking { NativaApi.pedirCodigo() } })
        a.tv.ligar()
        a.rodar(4000)
        println("$n TELA " + a.tela())
    }
    @Test fun a1() { val a = Aparelho(); a.sessao("ana"); a.ligar(); a.ver("Continuar assistindo"); a.rodar(3000); println("A1 ok") }
    @Test fun a2() = x("A2")
}
