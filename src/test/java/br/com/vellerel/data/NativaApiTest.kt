/*
 * Runs NativaApi against the local servers from Servidores. Before each test the servers are
 * started and their data reset, so codes and sessions start fresh. The base URL returned by
 * iniciar appears inside the expected source configs. The tests cover how refusals become Recusado
 * messages, the TV code sign-in, account source types, title info parsing and skip marks.
 */
package br.com.vellerel.data

import br.com.vellerel.stubs.Servidores
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativaApiTest {
    private lateinit var base: String

    @Before fun servidores() {
        base = Servidores.iniciar()
        Servidores.reiniciarDados()
    }

    /**
     * Runs the suspend block, requires it to throw Recusado and returns the exception's message.
     * The assertions compare that text with the server's wording.
     */
    private fun recusa(bloco: suspend () -> Unit): String? =
        assertThrows(Recusado::class.java) { runBlocking { bloco() } }.message

    @Test fun recusasViram401E403() = runBlocking<Unit> {
        // A wrong password (the server's 401) gives the incorrect-login text. A blocked account
        // (403) gives the blocked text.
        assertEquals("Usuário ou senha incorretos.", recusa { NativaApi.entrar("ana", "errada") })
        assertEquals("Conta bloqueada. Fale com o suporte.", recusa { NativaApi.entrar("duda", "1234") })
        assertEquals("Sessão expirada. Entre de novo.", recusa { NativaApi.conferir("token-desconhecido") })
        val token = NativaApi.entrar("ana", "1234")
        // A real token passes conferir without throwing.
        NativaApi.conferir(token)
    }

    @Test fun codigoDaTvEsperaConfirmaEVence() = runBlocking<Unit> {
        val cod = NativaApi.pedirCodigo()
        // The interval comes from the server's data, 3 s here.
        assertEquals(3, cod.intervaloSeg)
        // Before confirmation the device token returns null, so the caller keeps polling.
        assertNull(NativaApi.buscarToken(cod.aparelhoToken))
        // Confirms the code as a phone would, through the site page, with caio's login.
        Servidores.confirmarNoCelular(cod.codigo, "caio", "1234")
        val token = NativaApi.buscarToken(cod.aparelhoToken)!!
        NativaApi.conferir(token)
        // o código já usado (ou desconhecido) vence
        assertThrows(CodigoVencido::class.java) { runBlocking { NativaApi.buscarToken(cod.aparelhoToken) } }
        assertThrows(CodigoVencido::class.java) { runBlocking { NativaApi.buscarToken("nao-existe") } }
    }

    @Test fun tiposDeFonte() = runBlocking<Unit> {
        // ana's account has an Xtream source on the local base. caio's has an M3U list. bia has
        // none, which gives null.
        assertEquals(SourceConfig.Xtream(base, "ana", "x1"), NativaApi.lista(NativaApi.entrar("ana", "1234")))
        assertEquals(SourceConfig.M3u("$base/lista.m3u"), NativaApi.lista(NativaApi.entrar("caio", "1234")))
        assertNull(NativaApi.lista(NativaApi.entrar("bia", "1234")))
    }

    @Test fun temporadasFillersENotaDoTmdb() = runBlocking<Unit> {
        val token = NativaApi.entrar("ana", "1234")
        // The type is "SERIES" in upper case here and "movie" in lower case below, and both match.
        val ninja = buscarTmdbInfo("SERIES", token, "Ninja da Vila", "")!!
        assertEquals(Triple(mapOf(1 to "O Aprendiz"), setOf(4, 5), "8.6"), Triple(ninja.temporadas, ninja.fillers, ninja.nota))
        val porto = buscarTmdbInfo("movie", token, "Noite no Porto", "2019")!!
        assertEquals(listOf("7.4", "14", "porto2019tr"), listOf(porto.nota, porto.classificacao, porto.trailerYoutube))
        assertEquals(mapOf(3 to "Arco A", 2 to "Arco B"),
            NativaApi.parseTemporadas(JSONArray("""[{"numero":3,"nome":"Arco A"},{"nome":"Arco B"},{"numero":4,"nome":" "}]""")))
        // In object form, non-numeric keys and empty names are dropped.
        assertEquals(mapOf(1 to "Um"), NativaApi.parseTemporadas(JSONObject("""{"1":"Um","x":"Dois","2":""}""")))
        // Numeric strings are accepted. Zero, negative and non-numeric values are dropped.
        assertEquals(setOf(4, 5), NativaApi.parseFillers(JSONArray("""[4,"5",-1,0,"x"]""")))
        // A non-numeric nota such as "Livre" is kept as given.
        assertEquals("Livre", NativaApi.parseTmdbJson(JSONObject("""{"nota":"Livre"}"""), "T").nota)
    }

    @Test fun marcasDeAberturaResumoECreditos() = runBlocking<Unit> {
        val token = NativaApi.entrar("ana", "1234")
        // The year and quality tag in the title still match the marks for "Laços da Vila". Episode
        // 2 gets a recap. With a 3 s duration, the credits run from 2 to 3.
        assertEquals(MarcasEpisodio(0, 1, 1, 2, 2, 3),
            NativaApi.buscarMarcas("Laços da Vila (2022) [HD]", temporada = 1, episodio = 2, duracaoSeg = 3, token = token))
        // primeiro episódio sem resumo; sem duração não há créditos
        assertEquals(MarcasEpisodio(0, 1), NativaApi.buscarMarcas("Laços da Vila", temporada = 1, episodio = 1, token = token))
        // A series with no marks, or an unknown token, gives null rather than an exception.
        assertNull(NativaApi.buscarMarcas("Série Sem Marcas", temporada = 1, episodio = 1, token = token))
        assertNull(NativaApi.buscarMarcas("Laços da Vila", temporada = 1, episodio = 2, token = "token-desconhecido"))
    }
}
