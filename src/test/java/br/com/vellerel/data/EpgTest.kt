/*
 * Tests of the XMLTV guide held by the Epg object, which is loaded once per test in @Before. The
 * guide comes from a local server across a missing URL, a plain file and a gzip file. Programmes
 * are built at hour offsets from a fixed "agora", so the load window, the order, the lookup by id
 * or by name, now/next, and gap filling in guide blocks can all be checked against exact times.
 */
package br.com.vellerel.data

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    /**
     * The current time rounded down to a whole minute, so times written with second precision read
     * back as exactly the same milliseconds.
     */
    private val agora = System.currentTimeMillis() / 60_000 * 60_000
    private val h = 3_600_000L
    /**
     * Writes times in UTC with an explicit "+0000" offset.
     */
    private val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Builds one programme element at offsets from agora; data can be replaced to test other time
     * formats.
     */
    private fun prog(canal: String, ini: Long, fim: Long, titulo: String, data: (Long) -> String = { fmt.format(Date(it)) }) =
        """<programme start="${data(agora + ini)}" stop="${data(agora + fim)}" channel="$canal"><title>$titulo</title></programme>"""

    private fun live(nome: String, epg: String? = null, tvg: String? = null) = Item(nome, nome, null, "1", Kind.LIVE, "u", epg, tvg)

    @Before fun carregar() {
        // Globo's programmes are listed out of order and include Velho (−5 h to −4 h) and Futuro
        // (+37 h), which fall outside the load window.
        val plano = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <channel id="globo.br"><display-name>Rede Globo</display-name><display-name>Globo</display-name></channel>
            <channel id="sbt.br"><display-name>SBT</display-name></channel>
            ${prog("globo.br", -5 * h, -4 * h, "Velho")}${prog("globo.br", -4 * h, -2 * h, "Manhã")}
            ${prog("globo.br", h, 2 * h, "Noite")}${prog("globo.br", -h, h, "Tarde")}${prog("globo.br", 37 * h, 38 * h, "Futuro")}
            ${prog("sbt.br", -2 * h, -h, "Antes")}${prog("sbt.br", h, 2 * h, "Depois")}</tv>"""
        // sem fuso: lido como UTC
        val utc = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val gz = """<tv><channel id="cultura.br"><display-name>TV Cultura</display-name></channel>
            ${prog("cultura.br", -h / 2, h / 2, "Cultura Agora") { utc.format(Date(it)) }}</tv>"""
        // Only the second file is gzipped; its URL ends in .gz.
        val zip = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(gz.toByteArray()) } }.toByteArray()
        // The first URL returns 404, yet the status still comes out OK from the other two.
        servindo(mapOf("/a.xml" to plano.toByteArray(), "/b.xml.gz" to zip)) { srv ->
            runBlocking { Epg.load(listOf("$srv/nada.xml", "$srv/a.xml", "$srv/b.xml.gz")) }
        }
        assertEquals(Epg.Status.OK, Epg.status)
    }

    @Test fun janelaOrdemEAchaPorIdOuNome() {
        // fora da janela (-3 h .. +36 h) sai; o resto fica em ordem de início
        assertEquals(listOf("Manhã", "Tarde", "Noite"), Epg.programmes(live("x", "globo.br"))?.map { it.title })
        // All five match Globo: an id with "@SD", the display name "Rede Globo", a name with "HD",
        // a tvg name in capitals, and an epg id that wins over the name "SBT".
        for (c in listOf(live("a", "globo.br@SD"), live("b", "Rede Globo"), live("Globo HD"), live("c", tvg = "GLOBO FHD"), live("SBT", "globo.br")))
            assertEquals(c.name, "Tarde", Epg.nowNext(c, agora)?.now?.title)
        assertNull(Epg.programmes(live("Canal Sem Guia")))
        // A guide id on a non-live item finds nothing.
        assertNull(Epg.programmes(live("x", "globo.br").copy(kind = Kind.MOVIE)))
        // guia em gzip, horário sem fuso
        val cultura = Epg.nowNext(live("x", "cultura.br"), agora)!!.now!!
        // A time without an offset is read as UTC, so the start is exactly agora minus 30 minutes.
        assertEquals("Cultura Agora" to agora - h / 2, cultura.title to cultura.start)
    }

    @Test fun agoraEDepoisEBlocosComBuracos() {
        val globo = Epg.nowNext(live("x", "globo.br"), agora)!!
        // Futuro is not upcoming because it was never loaded.
        assertEquals("Tarde" to listOf("Noite"), globo.now?.title to globo.upcoming.map { it.title })
        val sbt = live("SBT")
        val buraco = Epg.nowNext(sbt, agora)!!
        // SBT has a gap between Antes (−2 h to −1 h) and Depois (+1 h to +2 h), so there is no
        // current programme.
        assertEquals(null to listOf("Depois"), buraco.now to buraco.upcoming.map { it.title })
        // At +3 h nothing is current or upcoming, so the result is null instead of an empty value.
        assertNull(Epg.nowNext(sbt, agora + 3 * h))
        // Over −3 h to +3 h, gaps become "Sem informação" blocks marked none; the blocks touch end
        // to start and are clipped to the requested range.
        val blocos = Epg.guideBlocks(sbt, agora - 3 * h, agora + 3 * h)
        assertEquals(listOf("Sem informação", "Antes", "Sem informação", "Depois", "Sem informação"), blocos.map { it.title })
        assertEquals(listOf(true, false, true, false, true), blocos.map { it.none })
        assertEquals(agora - 3 * h to agora + 3 * h, blocos.first().start to blocos.last().stop)
        assertTrue(blocos.zipWithNext().all { (a, b) -> a.stop == b.start })
        val semGuia = Epg.guideBlocks(live("Canal Sem Guia"), agora, agora + h)
        // A channel without a guide gets a single none block titled with its own name.
        assertEquals(listOf(Programme(agora, agora + h, "Canal Sem Guia", "", "", none = true)), semGuia)
    }
}
