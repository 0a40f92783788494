package br.com.vellerel.data

import br.com.vellerel.stubs.Servidores
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Serve [rotas] (caminho → corpo; o resto 404) em http://localhost:<porta> enquanto [bloco] roda. */
internal fun <T> servindo(rotas: Map<String, ByteArray>, bloco: (String) -> T): T {
    // Servidores is started as well, so tests that use servindo also have it running.
    Servidores.iniciar()
    // Port 0 lets the system pick a free port, which is read back from srv.address.
    val srv = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 0)
    srv.createContext("/") { ex ->
        val b = rotas[ex.requestURI.path]
        // Unknown paths get 404 with length −1, which tells HttpServer to send no body.
        ex.sendResponseHeaders(if (b == null) 404 else 200, b?.size?.toLong() ?: -1)
        b?.let { ex.responseBody.use { o -> o.write(it) } }
        ex.close()
    }
    srv.start()
    // The server is stopped even if the block throws, and the block's result is returned.
    try { return bloco("http://localhost:${srv.address.port}") } finally { srv.stop(0) }
}

@RunWith(RobolectricTestRunner::class)
class FontesTest {
    private fun arquivo(texto: String) = "file://" + File.createTempFile("lista", ".m3u").apply { deleteOnExit(); writeText(texto) }.absolutePath

    @Test fun m3uDoServidorSeparaCanaisFilmesESeries() = runBlocking<Unit> {
        val base = Servidores.iniciar()
        val src = M3uSource("$base/lista.m3u")
        val cat = src.load()
        // o guia do cabeçalho basta: as linhas /live/caio/m3u/… não montam outro
        assertEquals(listOf("$base/guia.xml.gz"), cat.epgUrls)
        assertEquals(7, cat.live.items.size)
        assertEquals(Triple("Rede Sol HD", "redesol.br", "Rede Sol HD"), cat.live.items[0].let { Triple(it.name, it.epgId, it.tvgName) })
        assertEquals(listOf("2019", "2018", "2024"), cat.movies.items.map { it.year })
        assertEquals(listOf("Ninja da Vila", "Laços da Vila"), cat.series.items.map { it.name })
        val eps = src.episodes(cat.series.items[0])
        // Episodes come from the list itself, numbered 1 to 5.
        assertEquals((1..5).toList(), eps.map { it.number })
        assertEquals("$base/series/caio/m3u/302103.mp4", eps[2].url)
    }

    @Test fun m3uEmArquivoPorExtensaoTemporadaEGuiaDasLinhas() = runBlocking<Unit> {
        val src = M3uSource(arquivo("""
            #EXTM3U
            #EXTINF:-1 group-title="TV",Canal Um
            http://srv.example:8080/hls/abc123/1.ts
            #EXTINF:-1 group-title="TV",Canal Dois
            http://srv.example:8080/joao/s3nha/2.ts
            #EXTINF:-1 tvg-name="Duna, Parte Um" group-title="Filmes",Duna, Parte Um (2021)
            http://cdn.example/v/duna.MKV?token=1
            #EXTINF:-1 group-title="Seriados",Show - S02E05
            http://cdn.example/v/show205.mp4
            #EXTINF:-1 group-title="Seriados",Show S01E02
            http://cdn.example/v/show102.ts
            #EXTINF:-1 group-title="Infantil",Show S01E01
            http://cdn.example/v/k1.ts
            #EXTINF:-1 group-title="Seriados",S01E01
            http://cdn.example/v/x.ts
            #EXTINF:-1,Rádio
            http://cdn.example/radio.mp3
        """.trimIndent()))
        val cat = src.load()
        // /hls/… não é usuário: o guia vem da linha seguinte
        assertEquals(listOf("http://srv.example:8080/xmltv.php?username=joao&password=s3nha"), cat.epgUrls)
        // The .mp3 line has no group; it still counts as live and lands in the "Sem grupo"
        // category id.
        assertEquals(listOf("Canal Um", "Canal Dois", "Rádio"), cat.live.items.map { it.name })
        assertEquals("Sem grupo", cat.live.items[2].categoryId)
        // The quoted tvg-name with a comma does not cut the display name; the uppercase .MKV with
        // a query string still marks a movie.
        assertEquals(listOf("Duna, Parte Um (2021)" to "2021"), cat.movies.items.map { it.name to it.year })
        // Series ids are group|name, so the same show in two groups becomes two series; a line
        // with no name besides S01E01 keeps that as its own name.
        assertEquals(listOf("Seriados|Show", "Infantil|Show", "Seriados|S01E01"), cat.series.items.map { it.id })
        val show = src.episodes(cat.series.items[0])
        // Episodes are sorted by season and number even though S02E05 comes first in the file.
        assertEquals(listOf(1 to 2, 2 to 5), show.map { it.season to it.number })
        assertEquals("http://cdn.example/v/show205.mp4", show[1].url)
    }

    @Test fun guiaDoGetPhpEDoCabecalhoEArquivoQueNaoEM3u() = runBlocking<Unit> {
        val lista = """
            #EXTM3U url-tvg="http://g1.example/a.xml, ftp://x/y.xml" x-tvg-url="https://g2.example/b.xml.gz"
            #EXTINF:-1,A
            http://outro.example/live/u/p/1.ts
        """.trimIndent()
        val guias = servindo(mapOf("/get.php" to lista.toByteArray())) { srv ->
            runBlocking { M3uSource("$srv/get.php?username=ze&password=pw&type=m3u_plus").load().epgUrls.map { it.replace(srv, "SRV") } }
        }
        // The get.php query's credentials give the first guide; then come the header URLs split on
        // commas, with the ftp URL left out.
        assertEquals(listOf("SRV/xmltv.php?username=ze&password=pw", "http://g1.example/a.xml", "https://g2.example/b.xml.gz"), guias)
        // Content that does not start like an M3U is refused with IllegalArgumentException and
        // this message.
        val e = assertThrows(IllegalArgumentException::class.java) { runBlocking { M3uSource(arquivo("<html>oi</html>\nhttp://a/b.ts")).load() } }
        assertEquals("O arquivo não parece uma lista M3U.", e.message)
    }

    @Test fun xtreamCarregaOPainelERecusaSenhaErrada() = runBlocking<Unit> {
        val base = Servidores.iniciar()
        val src = XtreamSource(base, "ana", "x1")
        val cat = src.load()
        val conta = cat.account!!
        assertEquals(Triple("Active", 2, false), Triple(conta.status, conta.maxConnections, conta.trial))
        assertTrue(conta.expiresAt!! > System.currentTimeMillis())
        assertEquals(listOf("$base/xmltv.php?username=ana&password=x1"), cat.epgUrls)
        assertEquals(listOf("Rede Sol HD", "$base/live/ana/x1/101.ts", "redesol.br"), cat.live.items[0].let { listOf(it.name, it.url, it.epgId) })
        // A channel without an epg id in the panel gets null, not an empty string.
        assertNull(cat.live.items.first { it.id == "108" }.epgId)
        assertEquals("$base/movie/ana/x1/204.mkv" to "2020", cat.movies.items.first { it.id == "204" }.let { it.url to it.year })
        assertEquals("2022", cat.series.items.first { it.id == "301" }.year)
        assertEquals(listOf(3, 3, 3), listOf(cat.live.categories.size, cat.movies.categories.size, cat.series.categories.size))
        // episódios como objeto por temporada
        val eps = src.episodes(cat.series.items.first { it.id == "301" })
        // Episodes delivered as an object keyed by season come out sorted by season, then by
        // number.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2, 2 to 3), eps.map { it.season to it.number })
        assertEquals("A Mudança" to "$base/series/ana/x1/301101.mp4", eps[0].title to eps[0].url)
        // A wrong password makes load throw IOException with a readable message.
        val e = assertThrows(IOException::class.java) { runBlocking { XtreamSource(base, "ana", "errada").load() } }
        assertEquals("Usuário ou senha inválidos", e.message)
    }

    @Test fun xtreamEpisodiosComoArrayDeTemporadas() {
        val json = """{"episodes":[[{"id":"7","episode_num":1,"title":"Um","container_extension":"mkv"}],
            [{"id":"8","episode_num":2,"info":{"movie_image":"http://img/8.jpg"}},{"id":"9","episode_num":1,"title":"B1"}]]}"""
        // The season is the position of each inner array. A missing title becomes "Episódio N", a
        // missing extension becomes .mp4, and a missing image falls back to the series logo.
        val eps = servindo(mapOf("/player_api.php" to json.toByteArray())) { srv ->
            runBlocking { XtreamSource(srv.removePrefix("http://"), "u", "p").episodes(Item("5", "S", "capa", "1", Kind.SERIES)).map { it.copy(url = it.url.replace(srv, "SRV")) } }
        }
        // Within season 2, id 9 (episode 1) comes before id 8 (episode 2), even though the JSON
        // lists 8 first.
        assertEquals(listOf(Triple(1, 1, "Um"), Triple(2, 1, "B1"), Triple(2, 2, "Episódio 2")), eps.map { Triple(it.season, it.number, it.title) })
        assertEquals(listOf("SRV/series/u/p/7.mkv", "SRV/series/u/p/9.mp4", "SRV/series/u/p/8.mp4"), eps.map { it.url })
        assertEquals(listOf("capa", "capa", "http://img/8.jpg"), eps.map { it.logo })
    }
}
