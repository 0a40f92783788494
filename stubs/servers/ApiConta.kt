// Stand-in: a API da conta, https://catalogo.example/api/v1 (as rotas que NativaApi, Pedir.kt, ObterDadosPerfil.kt,
// NativaApiListarAvisos.kt e NativaApiBuscarTmdb.kt chamam), e a página do site onde o celular confirma o código da TV
// (https://catalogo.example/tv?codigo=…, NativaApi.linkDoCodigo). Contas, códigos, sessões, perfis, favoritos,
// histórico e avisos ficam em memória, semeados de dados/contas.json (itens por referência ao painel, dados/painel.json);
// TMDB e marcas de pular vêm de dados/tmdb.json. Sessão recusada: 401 (token desconhecido ou encerrado), 403 (conta
// bloqueada). O código da TV vence em "codigo_validade_seg" (410 em /tv/token) e espera a confirmação com 202.
package br.com.vellerel.stubs

import java.io.File
import java.text.Normalizer
import java.util.UUID
import kotlin.random.Random

internal class ApiConta(private val pasta: File, private val base: String, private val painel: Painel) {

    private class Perfil(val id: Long, val nome: String, val infantil: Boolean, val avatar: String, val temPin: Boolean) {
        val favoritos = LinkedHashMap<String, Any?>()
        val historico = LinkedHashMap<String, MutableMap<String, Any?>>()
        val avisos = LinkedHashMap<String, MutableMap<String, Any?>>()
        fun json() = mapOf("id" to id, "nome" to nome, "infantil" to infantil, "tem_pin" to temPin, "avatar" to avatar)
    }

    private class Conta(val login: String, val senha: String, val nome: String, val bloqueada: Boolean, val fonte: Map<String, Any?>?) {
        val perfis = ArrayList<Perfil>()
    }

    private class Codigo(val codigo: String, val aparelhoToken: String, val aparelho: String, val vence: Long) {
        var conta: Conta? = null
    }

    private var validadeCodigo = 600L
    private var intervalo = 5L
    private var contas = listOf<Conta>()
    private val sessoes = HashMap<String, Conta>()
    private val codigos = HashMap<String, Codigo>()
    private val tokensPush = ArrayList<Map<String, Any?>>()
    private var proximoPerfil = 1000L
    private val tmdb = Json.ler(File(pasta, "tmdb.json").readText()).obj()

    init { reiniciar() }

    @Synchronized
    fun reiniciar() {
        val d = Json.ler(File(pasta, "contas.json").readText().replace("{BASE}", base)).obj()
        validadeCodigo = d.num("codigo_validade_seg") ?: 600
        intervalo = d.num("intervalo_seg") ?: 5
        sessoes.clear(); codigos.clear(); tokensPush.clear()
        proximoPerfil = 1000L
        val agora = Servidores.agora()
        contas = d["contas"].lista().map { it.obj() }.map { c ->
            Conta(c.txt("login")!!, c.txt("senha")!!, c.txt("nome") ?: "", c.bool("bloqueada"), c["fonte"] as? Map<String, Any?>).apply {
                for (pj in c["perfis"].lista().map { it.obj() }) {
                    val p = Perfil(pj.num("id")!!, pj.txt("nome")!!, pj.bool("infantil"), pj.txt("avatar") ?: "padrao", pj.bool("tem_pin"))
                    for (ref in pj["favoritos"].lista()) item(fonte, ref.toString())?.let { p.favoritos[ref.toString().lowercase()] = it }
                    for (h in pj["historico"].lista().map { it.obj() }) {
                        val item = item(fonte, h.txt("ref")!!) ?: continue
                        val ep = h.num("temporada")?.let { episodio(fonte, h.txt("ref")!!, it.toInt(), h.num("episodio")!!.toInt()) }
                        val pos = (h["posicao"] as Number).toDouble()
                        val dur = (h["duracao"] as Number).toDouble()
                        val at = agora - (h.num("ha_horas") ?: 0) * 3_600_000
                        p.historico[h.txt("ref")!!.lowercase()] = linkedMapOf(
                            "chave" to h.txt("ref")!!.lowercase(),
                            "item" to linkedMapOf("item" to item, "ep" to ep, "pos" to (pos * 1000).toLong(), "dur" to (dur * 1000).toLong(), "at" to at),
                            "posicao" to pos, "duracao" to dur,
                        )
                    }
                    for (a in pj["avisos"].lista().map { it.obj() }) {
                        val item = item(fonte, a.txt("ref")!!) ?: continue
                        val chave = a.txt("ref")!!.lowercase()
                        p.avisos[chave] = linkedMapOf("chave" to chave, "item" to item, "visto" to agora / 1000 - (a.num("visto_ha_dias") ?: 0) * 86400)
                    }
                    perfis += p
                    proximoPerfil = maxOf(proximoPerfil, p.id + 1)
                }
            }
        }
    }

    @Synchronized
    fun atender(p: Pedido): Resposta {
        if (p.caminho == "/tv") return site(p)
        if (p.caminho == "/" ) return html(200, pagina("Nativa", "Para conectar a TV, abra ${"https://catalogo.example/tv"} e digite o código."))
        if (!p.caminho.startsWith("/api/v1")) return erro(404, "Não encontrado")
        val c = p.caminho.removePrefix("/api/v1").trimEnd('/')
        val m = p.metodo
        when {
            m == "POST" && c == "/entrar" -> {
                val conta = contas.firstOrNull { it.login.equals(p.json.txt("login")?.trim(), true) && it.senha == p.json.txt("senha") }
                    ?: return erro(401, "Usuário ou senha incorretos.")
                if (conta.bloqueada) return erro(403, BLOQUEADA)
                return json(200, mapOf("token" to novaSessao(conta), "nome" to conta.nome))
            }
            m == "POST" && c == "/tv/codigo" -> {
                var cod: String
                do cod = (1..6).map { ALFABETO[Random.nextInt(ALFABETO.length)] }.joinToString("") while (codigos.values.any { it.codigo == cod })
                val novo = Codigo(cod, UUID.randomUUID().toString().replace("-", ""), p.json.txt("aparelho") ?: "TV", Servidores.agora() + validadeCodigo * 1000)
                codigos[novo.aparelhoToken] = novo
                return json(200, mapOf("codigo" to novo.codigo, "aparelho_token" to novo.aparelhoToken, "intervalo" to intervalo, "expira_em" to validadeCodigo))
            }
            m == "POST" && c == "/tv/token" -> {
                val cod = codigos[p.json.txt("aparelho_token")]
                if (cod == null || Servidores.agora() > cod.vence) {
                    cod?.let { codigos.remove(it.aparelhoToken) }
                    return erro(410, "Código vencido. Gere outro.")
                }
                val conta = cod.conta ?: return json(202, mapOf("status" to "aguardando"))
                codigos.remove(cod.aparelhoToken)
                if (conta.bloqueada) return erro(403, BLOQUEADA)
                return json(200, mapOf("token" to novaSessao(conta), "nome" to conta.nome))
            }
            c == "/tmdb" || c == "/titulo" || c == "/trailer" || c == "/classificacao" || c == "/marcas" -> {
                sessao(p).second?.let { return it }
                return consulta(c, p)
            }
        }
        val (conta, recusa) = sessao(p)
        if (recusa != null) return recusa
        conta!!
        when {
            m == "GET" && c == "" -> return json(200, mapOf("ok" to true, "login" to conta.login, "nome" to conta.nome))
            m == "GET" && c == "/fontes" -> return json(200, listOfNotNull(conta.fonte))
            m == "POST" && c == "/sair" -> { sessoes.remove(p.token); return json(200, mapOf("ok" to true)) }
            m == "GET" && c == "/perfis" -> return json(200, conta.perfis.map { it.json() })
            m == "POST" && c == "/perfis" -> {
                val nome = p.json.txt("nome")?.trim().orEmpty()
                if (nome.isEmpty()) return erro(400, "Informe o nome do perfil.")
                val novo = Perfil(proximoPerfil++, nome, p.json.bool("infantil"), p.json.txt("avatar")?.ifBlank { null } ?: "padrao", false)
                conta.perfis += novo
                return json(201, novo.json())
            }
            m == "GET" && c == "/avisos" -> return json(200, conta.perfis.flatMap { avisos(it) }.distinctBy { it["chave"] })
            m == "POST" && c == "/notificacoes/token" -> {
                tokensPush.removeAll { it["token"] == p.json["token"] }
                tokensPush += p.json + ("login" to conta.login)
                return json(200, mapOf("ok" to true))
            }
        }
        val rota = PERFIL.find(c) ?: return erro(404, "Rota não encontrada: $m ${p.caminho}")
        val perfil = conta.perfis.firstOrNull { it.id.toString() == rota.groupValues[1] } ?: return erro(404, "Perfil não encontrado.")
        val parte = rota.groupValues[2]
        val chave = rota.groupValues[3].takeIf { it.isNotEmpty() }?.let { java.net.URLDecoder.decode(it.removePrefix("/"), "UTF-8").lowercase() }
        return when {
            m == "GET" && parte == "dados" && chave == null -> json(200, mapOf(
                "favoritos" to favoritos(perfil), "historico" to historico(perfil, 60), "avisos" to avisos(perfil)))
            m == "GET" && parte == "favoritos" && chave == null -> json(200, favoritos(perfil))
            m == "GET" && parte == "historico" && chave == null -> json(200, historico(perfil, p.query["limite"]?.toIntOrNull() ?: 60))
            m == "GET" && parte == "avisos" && chave == null -> json(200, avisos(perfil))
            m == "PUT" && parte == "favoritos" && chave != null -> {
                val item = p.json["item"] as? Map<*, *> ?: return erro(400, "Falta o item.")
                perfil.favoritos.remove(chave)
                perfil.favoritos[chave] = item
                json(200, mapOf("ok" to true))
            }
            m == "DELETE" && parte == "favoritos" && chave != null -> json(200, mapOf("ok" to true, "removido" to (perfil.favoritos.remove(chave) != null)))
            m == "PUT" && parte == "historico" && chave != null -> {
                if (p.json["item"] !is Map<*, *>) return erro(400, "Falta o item.")
                perfil.historico[chave] = LinkedHashMap(p.json).apply { put("chave", chave) }
                json(200, mapOf("ok" to true))
            }
            m == "POST" && parte == "historico" && chave == null -> {
                val k = p.json.txt("chave")?.lowercase() ?: return erro(400, "Falta a chave.")
                val item = p.json["item"] as? Map<*, *> ?: return erro(400, "Falta o item.")
                val atual = perfil.historico[k]
                if (atual != null) {
                    atual["item"].obj()["at"] = Servidores.agora()
                    json(200, mapOf("ok" to true))
                } else {
                    perfil.historico[k] = linkedMapOf("chave" to k,
                        "item" to linkedMapOf("item" to item, "pos" to 0, "dur" to 0, "at" to Servidores.agora()), "posicao" to 0, "duracao" to 0)
                    json(201, mapOf("ok" to true))
                }
            }
            m == "DELETE" && parte == "historico" && chave != null -> json(200, mapOf("ok" to true, "removido" to (perfil.historico.remove(chave) != null)))
            m == "PUT" && parte == "avisos" && chave != null -> {
                val item = p.json["item"] as? Map<*, *> ?: return erro(400, "Falta o item.")
                perfil.avisos[chave] = linkedMapOf("chave" to chave, "item" to item, "visto" to (p.json.num("visto") ?: 0))
                json(200, mapOf("ok" to true))
            }
            m == "DELETE" && parte == "avisos" && chave != null -> json(200, mapOf("ok" to true, "removido" to (perfil.avisos.remove(chave) != null)))
            else -> erro(404, "Rota não encontrada: $m ${p.caminho}")
        }
    }

    // ── sessão ──

    private fun novaSessao(conta: Conta) = UUID.randomUUID().toString().replace("-", "").also { sessoes[it] = conta }

    private fun sessao(p: Pedido): Pair<Conta?, Resposta?> {
        val conta = p.token?.let { sessoes[it] } ?: return null to erro(401, "Sessão expirada. Entre de novo.")
        if (conta.bloqueada) return null to erro(403, BLOQUEADA)
        return conta to null
    }

    // ── página do site onde o celular confirma o código ──

    private fun site(p: Pedido): Resposta {
        val agora = Servidores.agora()
        if (p.metodo == "GET") {
            val cod = p.query["codigo"]?.trim()?.uppercase().orEmpty()
            val valido = codigos.values.any { it.codigo == cod && agora <= it.vence }
            val msg = when {
                cod.isEmpty() -> "Digite o código que aparece na TV, seu login e sua senha."
                valido -> "Entre com seu login e senha para conectar a TV ($cod)."
                else -> "Código não encontrado ou vencido. Gere outro na TV."
            }
            return html(200, pagina("Conectar TV", msg, cod))
        }
        if (p.metodo != "POST") return html(405, pagina("Conectar TV", "Método não aceito."))
        val f = p.form
        val cod = f["codigo"]?.trim()?.uppercase().orEmpty()
        val pedido = codigos.values.firstOrNull { it.codigo == cod && agora <= it.vence }
            ?: return html(410, pagina("Conectar TV", "Código não encontrado ou vencido. Gere outro na TV.", cod))
        val conta = contas.firstOrNull { it.login.equals(f["login"]?.trim(), true) && it.senha == f["senha"] }
            ?: return html(401, pagina("Conectar TV", "Login ou senha incorretos.", cod))
        if (conta.bloqueada) return html(403, pagina("Conectar TV", BLOQUEADA, cod))
        pedido.conta = conta
        return html(200, pagina("TV conectada", "TV conectada! Pode voltar para a TV, ${conta.nome}."))
    }

    private fun pagina(titulo: String, msg: String, cod: String? = null) = buildString {
        append("<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>").append(titulo).append("</title></head><body>")
        append("<h1>").append(titulo).append("</h1><p id=\"mensagem\">").append(msg).append("</p>")
        if (cod != null) append("<form method=\"post\" action=\"/tv\">")
            .append("<label>Código <input name=\"codigo\" value=\"").append(cod.filter { it.isLetterOrDigit() }).append("\"></label>")
            .append("<label>Login <input name=\"login\"></label><label>Senha <input name=\"senha\" type=\"password\"></label>")
            .append("<button type=\"submit\">Conectar</button></form>")
        append("</body></html>")
    }

    // ── favoritos, histórico, avisos ──

    private fun favoritos(p: Perfil) = p.favoritos.entries.reversed().map { (k, v) -> mapOf("chave" to k, "item" to v) }

    private fun historico(p: Perfil, limite: Int) =
        p.historico.values.sortedByDescending { (it["item"].obj().num("at") ?: 0) }.take(limite)

    /** Avisos com "temNovo" calculado: a série do painel foi atualizada depois do "visto" (ambos em segundos). */
    private fun avisos(p: Perfil) = p.avisos.values.map { a ->
        val item = LinkedHashMap(a["item"].obj())
        val serie = painel.series.firstOrNull { "series:" + it.txt("series_id") == a["chave"] }
        if (serie != null) item["added"] = painel.adicionado(serie)
        val added = item.num("added") ?: 0
        linkedMapOf("chave" to a["chave"], "item" to item, "visto" to a["visto"], "temNovo" to (added > 0 && added > (a.num("visto") ?: 0)))
    }

    // ── itens do painel no formato do app (data/Json.kt), para as sementes ──

    private fun xtream(fonte: Map<String, Any?>?, tipo: String, id: String, ext: String) =
        fonte?.takeIf { it["tipo"] == "xtream" }?.let { "${it["servidor"]}/$tipo/${it["usuario"]}/${it["senha"]}/$id.$ext" }

    private fun item(fonte: Map<String, Any?>?, ref: String): Map<String, Any?>? {
        val (kind, id) = ref.split(':').let { it[0].uppercase() to it[1] }
        return when (kind) {
            "LIVE" -> painel.aoVivo.firstOrNull { it.txt("stream_id") == id }?.let {
                linkedMapOf("id" to id, "name" to it["name"], "categoryId" to it["category_id"], "kind" to kind,
                    "url" to xtream(fonte, "live", id, "ts"), "epgId" to it.txt("epg_channel_id")?.ifEmpty { null }, "added" to 0)
            }
            "MOVIE" -> painel.filmes.firstOrNull { it.txt("stream_id") == id }?.let {
                linkedMapOf("id" to id, "name" to it["name"], "categoryId" to it["category_id"], "kind" to kind,
                    "url" to xtream(fonte, "movie", id, it.txt("container_extension") ?: "mp4"), "rating" to it["rating"],
                    "year" to ANO.find(it.txt("name")!!)?.groupValues?.get(1), "added" to painel.adicionado(it))
            }
            "SERIES" -> painel.series.firstOrNull { it.txt("series_id") == id }?.let {
                linkedMapOf("id" to id, "name" to it["name"], "categoryId" to it["category_id"], "kind" to kind, "plot" to it["plot"],
                    "rating" to it["rating"], "genre" to it["genre"], "year" to it.txt("releaseDate")?.take(4), "added" to painel.adicionado(it))
            }
            else -> null
        }?.filterValues { it != null }
    }

    private fun episodio(fonte: Map<String, Any?>?, ref: String, temporada: Int, numero: Int): Map<String, Any?>? {
        val serie = painel.series.firstOrNull { it.txt("series_id") == ref.substringAfter(':') } ?: return null
        val (id, n, titulo) = painel.episodios(serie)[temporada]?.firstOrNull { it.second == numero } ?: return null
        return mapOf("title" to titulo, "season" to temporada, "number" to n, "url" to xtream(fonte, "series", id, "mp4"), "ehFiller" to false)
    }

    // ── TMDB e marcas, pelos dados ──

    private fun consulta(c: String, p: Pedido): Resposta {
        val q = p.query
        val tipo = if ((q["tipo_saida"] ?: q["tipo"]) == "series") "series" else "movie"
        val titulos = tmdb["titulos"].lista().map { it.obj() }.filter { it["tipo"] == tipo }
        fun porId() = titulos.firstOrNull { it.txt("id") == q["id"] }
        return when (c) {
            "/tmdb" -> busca(titulos, q["nome"] ?: q["titulo"], q["ano"]).firstOrNull()
                ?.let { json(200, it - "tipo") } ?: erro(404, "Título não encontrado.")
            "/titulo" -> json(200, busca(titulos, q["nome"], q["ano"]).map {
                it.filterKeys { k -> k in setOf("id", "titulo", "sinopse", "nota", "ano", "poster", "fundo", "temporadas", "fillers") }
            })
            "/trailer" -> porId()?.txt("trailer")?.let { json(200, mapOf("youtube" to it)) } ?: erro(404, "Sem trailer.")
            "/classificacao" -> porId()?.let { json(200, mapOf("idade" to it["classificacao"], "motivos" to (it["motivos"] ?: emptyList<String>()))) }
                ?: erro(404, "Título não encontrado.")
            else -> marcas(q)
        }
    }

    private fun busca(titulos: List<Map<String, Any?>>, nome: String?, ano: String?): List<Map<String, Any?>> {
        val n = norm(nome ?: return emptyList()).ifEmpty { return emptyList() }
        val a = ano?.toIntOrNull()
        return titulos.filter { t ->
            val tn = norm(t.txt("titulo")!!)
            (tn == n || tn.contains(n) || n.contains(tn)) && (a == null || t.num("ano") == null || Math.abs(t.num("ano")!! - a) <= 1)
        }.sortedBy { if (norm(it.txt("titulo")!!) == n) 0 else 1 }
    }

    /** Abertura para todos, resumo a partir do 2º episódio, créditos contados do fim quando a duração vem. */
    private fun marcas(q: Map<String, String>): Resposta {
        val n = norm(q["nome"].orEmpty())
        val m = tmdb["marcas"].obj().entries.firstOrNull { norm(it.key) == n }?.value.obj()
        if (m.isEmpty()) return erro(404, "Sem marcas para este episódio.")
        val ep = q["episodio"]?.toIntOrNull() ?: 1
        val dur = q["duracao"]?.toDoubleOrNull() ?: 0.0
        val out = LinkedHashMap<String, Any?>()
        m["abertura"].lista().takeIf { it.size == 2 }?.let { out["abertura"] = mapOf("inicio" to it[0], "fim" to it[1]) }
        m["resumo"].lista().takeIf { it.size == 2 && ep > 1 }?.let { out["resumo"] = mapOf("inicio" to it[0], "fim" to it[1]) }
        (m["creditos_do_fim"] as? Number)?.takeIf { dur > it.toDouble() }?.let { out["creditos"] = mapOf("inicio" to dur - it.toDouble(), "fim" to dur) }
        return json(200, out)
    }

    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        .replace(Regex("[^a-z0-9]+"), " ").trim()

    companion object {
        private const val BLOQUEADA = "Conta bloqueada. Fale com o suporte."
        private const val ALFABETO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val PERFIL = Regex("""^/perfis/(\d+)/(dados|favoritos|historico|avisos)(/[^/]+)?$""")
        private val ANO = Regex("""\((\d{4})\)""")
    }
}
