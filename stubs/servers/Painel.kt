// Stand-in: um painel Xtream Codes (player_api.php com as ações que XtreamSource e Metadata chamam, xmltv.php e os
// caminhos de stream /live|movie|series/<usuário>/<senha>/<id>.<ext>), uma lista M3U com guia XMLTV em gzip
// (/lista.m3u, /guia.xml.gz; /guia.xml sem gzip) em http://localhost:<porta>, e a lista de demonstração que o app
// baixa de https://iptv-org.github.io/iptv/countries/br.m3u. Dados em dados/painel.json, dados/lista.m3u e
// dados/br.m3u; atrás de todo stream o mesmo clipe curto de cor sólida (dados/clip.mp4). Os horários (grade do guia,
// "added", validade da conta) são contados a partir do relógio de [Servidores.agora].
package br.com.vellerel.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

internal class Painel(pasta: File, private val base: String) {
    private val dados = Json.ler(File(pasta, "painel.json").readText()).obj()
    private val lista = File(pasta, "lista.m3u").readText().replace("{BASE}", base)
    private val demo = File(pasta, "br.m3u").readText().replace("{BASE}", base)
    private val clipe = File(pasta, "clip.mp4").readBytes()

    private fun itens(k: String) = dados[k].lista().map { it.obj() }
    private val usuarios get() = itens("usuarios")
    val aoVivo get() = itens("ao_vivo")
    val filmes get() = itens("filmes")
    val series get() = itens("series")

    private fun segundos() = Servidores.agora() / 1000
    /** "ha_dias" dos dados em segundos desde 1970, pelo relógio dos servidores. */
    fun adicionado(o: Map<String, Any?>): Long = segundos() - (o.num("ha_dias") ?: 0) * 86400

    /** Episódios de uma série: temporada → lista de (id, número, título). */
    fun episodios(serie: Map<String, Any?>): Map<Int, List<Triple<String, Int, String>>> =
        serie["temporadas"].obj().entries.associate { (t, nomes) ->
            t.toInt() to nomes.lista().mapIndexed { i, n -> Triple("${serie.txt("series_id")}$t${"%02d".format(i + 1)}", i + 1, n.toString()) }
        }

    fun atender(p: Pedido): Resposta {
        val c = p.caminho
        return when {
            c == "/player_api.php" -> api(p)
            c == "/xmltv.php" -> if (usuario(p.query["username"], p.query["password"]) == null) erro(401, "Usuário ou senha inválidos")
                else texto(200, guia(), "application/xml; charset=utf-8")
            c == "/lista.m3u" -> texto(200, lista, "audio/x-mpegurl; charset=utf-8")
            c == "/guia.xml" -> texto(200, guia(), "application/xml; charset=utf-8")
            c == "/guia.xml.gz" -> Resposta(200, "application/gzip", gzip(guia().toByteArray()))
            STREAM.matches(c) -> stream(p, STREAM.find(c)!!.groupValues)
            else -> erro(404, "Não encontrado: $c")
        }
    }

    /** A lista de demonstração (MainViewModel.DEV_URL). */
    fun demo(p: Pedido): Resposta =
        if (p.caminho == "/iptv/countries/br.m3u") texto(200, demo, "audio/x-mpegurl; charset=utf-8") else erro(404, "Não encontrado")

    private fun usuario(u: String?, s: String?) = usuarios.firstOrNull { it["usuario"] == u && it["senha"] == s }

    private fun api(p: Pedido): Resposta {
        val u = usuario(p.query["username"], p.query["password"])
            ?: return json(200, mapOf("user_info" to mapOf("auth" to 0)))
        val porCat = { lista: List<Map<String, Any?>> ->
            p.query["category_id"]?.let { cat -> lista.filter { it["category_id"] == cat } } ?: lista
        }
        return when (p.query["action"]) {
            null -> json(200, mapOf(
                "user_info" to mapOf(
                    "username" to u["usuario"], "password" to u["senha"], "auth" to 1, "status" to u["status"],
                    "exp_date" to (segundos() + (u.num("expira_em_dias") ?: 30) * 86400).toString(),
                    "is_trial" to u.txt("is_trial"), "max_connections" to u.txt("max_connections"), "active_cons" to "0",
                ),
                "server_info" to mapOf("url" to "localhost", "port" to base.substringAfterLast(':'), "server_protocol" to "http", "timestamp_now" to segundos()),
            ))
            "get_live_categories" -> json(200, dados["categorias_ao_vivo"])
            "get_vod_categories" -> json(200, dados["categorias_filmes"])
            "get_series_categories" -> json(200, dados["categorias_series"])
            "get_live_streams" -> json(200, porCat(aoVivo).map {
                mapOf("num" to it["num"], "name" to it["name"], "stream_type" to "live", "stream_id" to it["stream_id"],
                    "stream_icon" to "", "epg_channel_id" to it["epg_channel_id"], "category_id" to it["category_id"])
            })
            "get_vod_streams" -> json(200, porCat(filmes).map {
                mapOf("name" to it["name"], "stream_type" to "movie", "stream_id" to it["stream_id"], "stream_icon" to "",
                    "rating" to it["rating"], "added" to adicionado(it).toString(), "category_id" to it["category_id"],
                    "container_extension" to it["container_extension"])
            })
            "get_series" -> json(200, porCat(series).map {
                mapOf("series_id" to it["series_id"], "name" to it["name"], "cover" to "", "plot" to it["plot"],
                    "genre" to it["genre"], "releaseDate" to it["releaseDate"], "rating" to it["rating"],
                    "last_modified" to adicionado(it).toString(), "backdrop_path" to emptyList<String>(), "category_id" to it["category_id"])
            })
            "get_vod_info" -> filmes.firstOrNull { it.txt("stream_id") == p.query["vod_id"] }?.let {
                json(200, mapOf("info" to (it["info"].obj() + ("rating" to it["rating"])), "movie_data" to mapOf("stream_id" to it["stream_id"], "name" to it["name"],
                    "container_extension" to it["container_extension"])))
            } ?: json(200, emptyList<Any>())
            "get_series_info" -> series.firstOrNull { it.txt("series_id") == p.query["series_id"] }?.let { s ->
                json(200, mapOf(
                    "info" to mapOf("name" to s["name"], "plot" to s["plot"], "genre" to s["genre"]),
                    "seasons" to episodios(s).keys.map { mapOf("season_number" to it, "name" to "Temporada $it") },
                    "episodes" to episodios(s).entries.associate { (t, eps) ->
                        t.toString() to eps.map { (id, n, titulo) ->
                            mapOf("id" to id, "episode_num" to n, "title" to titulo, "season" to t, "container_extension" to "mp4",
                                "info" to mapOf("plot" to "${s["name"]}: $titulo.", "duration_secs" to 3))
                        }
                    },
                ))
            } ?: json(200, emptyList<Any>())
            else -> json(200, emptyList<Any>())
        }
    }

    /** O clipe, com suporte a Range (o player pede pedaços). */
    private fun stream(p: Pedido, g: List<String>): Resposta {
        if (usuario(g[2], g[3]) == null) return erro(401, "Usuário ou senha inválidos")
        val range = p.cabecalho("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
        val total = clipe.size
        if (range == null) return Resposta(200, "video/mp4", clipe, mapOf("Accept-Ranges" to "bytes"))
        // An empty start, as in bytes=-500, is read as 0 here, so the reply covers bytes 0 to 500
        // of the clip; HTTP range rules instead read such a suffix range as the last 500 bytes.
        val ini = range.groupValues[1].toIntOrNull() ?: 0
        val fim = (range.groupValues[2].toIntOrNull() ?: (total - 1)).coerceAtMost(total - 1)
        if (ini >= total) return Resposta(416, "video/mp4", ByteArray(0), mapOf("Content-Range" to "bytes */$total"))
        return Resposta(206, "video/mp4", clipe.copyOfRange(ini, fim + 1), mapOf("Content-Range" to "bytes $ini-$fim/$total", "Accept-Ranges" to "bytes"))
    }

    /** XMLTV gerado na hora: a grade de cada canal repete-se de 6 h antes até 24 h depois de agora ([null, min] = buraco). */
    fun guia(): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val agora = Servidores.agora()
        val hora = 3_600_000L
        val ini = Math.floorDiv(agora, hora) * hora - 6 * hora
        val fim = agora + 24 * hora
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs\">\n")
        val guia = dados["guia"].obj()
        for ((id, c) in guia) sb.append("<channel id=\"${xml(id)}\"><display-name>${xml(c.obj().txt("nome") ?: id)}</display-name></channel>\n")
        for ((id, c) in guia) {
            val grade = c.obj()["grade"].lista().map { it.lista() }
            if (grade.isEmpty()) continue
            var t = ini
            var i = 0
            while (t < fim) {
                val prog = grade[i++ % grade.size]
                val dur = (prog[1] as Number).toLong() * 60_000
                val titulo = prog[0] as String?
                if (titulo != null) {
                    sb.append("<programme start=\"${fmt.format(Date(t))}\" stop=\"${fmt.format(Date(t + dur))}\" channel=\"${xml(id)}\">")
                        .append("<title lang=\"pt\">${xml(titulo)}</title>")
                        .append("<desc lang=\"pt\">${xml("$titulo no ${c.obj().txt("nome")}.")}</desc>")
                    (prog.getOrNull(2) as String?)?.let { sb.append("<category lang=\"pt\">${xml(it)}</category>") }
                    sb.append("</programme>\n")
                }
                t += dur
            }
        }
        return sb.append("</tv>\n").toString()
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    companion object {
        private val STREAM = Regex("""^/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.[A-Za-z0-9]+$""")
    }
}
