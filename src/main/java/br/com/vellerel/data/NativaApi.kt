package br.com.vellerel.data

import android.os.Build
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente da API do catálogo: entrada por usuário/senha ou por código
 * de TV, perfis, favoritos, histórico, avisos, TMDb e marcas de pular.
 * Depois de entrar, o token vai como Bearer em todo o resto.
 */
object NativaApi {

    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /** Base fixa da API. */
    internal val base: String = "https://catalogo.example".trimEnd('/') + "/api/v1"

    /** Host do site, sem o esquema. */
    val siteTv: String = "https://catalogo.example".trimEnd('/').substringAfter("://")

    /** "fabricante + modelo" amigável; "Android" se ambos vierem vazios. */
    val nomeAparelho: String = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" ")
        .replaceFirstChar { it.uppercase() }
        .ifBlank { "Android" }

    /** Link do site para autorizar o [codigo] num navegador. */
    fun linkDoCodigo(codigo: String): String =
        "https://catalogo.example".trimEnd('/') + "/tv?codigo=" + enc(codigo)

    internal fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    // ── HTTP ────────────────────────────────────────────────────────

    // Forma de chamada das funções de JSON (Json.kt) usada aqui dentro.
    private fun toJson(item: Item) = item.toJson()
    private fun toJson(ep: Episode) = ep.toJson()
    private fun toItem(o: JSONObject) = o.toItem()
    private fun toEpisode(o: JSONObject) = o.toEpisode()

    internal class Resposta(val status: Int, val corpo: String) {
        fun json(): JSONObject = runCatching { JSONObject(corpo) }.getOrDefault(JSONObject())
        fun array(): JSONArray = runCatching { JSONArray(corpo) }.getOrDefault(JSONArray())
        fun erro(): String = json().optString("erro").ifBlank { "Erro $status no servidor." }
    }

    private suspend fun pedir(
        metodo: String,
        caminho: String,
        corpo: JSONObject? = null,
        token: String? = null
    ): Resposta = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(base + caminho)
            .header("Accept", "application/json")
            .method(
                metodo,
                if (corpo != null) corpo.toString().toRequestBody(JSON)
                else if (metodo == "GET" || metodo == "HEAD") null else "".toRequestBody()
            )
        if (token != null) req.header("Authorization", "Bearer $token")
        Http.client.newCall(req.build()).execute().use { r ->
            Resposta(r.code, r.body?.string().orEmpty())
        }
    }

    /** Exige um dos status esperados; separa recusa de credencial
     *  (401/403 → [Recusado]) de erro comum. */
    private fun exigir(resposta: Resposta, vararg ok: Int): Resposta {
        if (resposta.status in ok) return resposta
        if (resposta.status == 401 || resposta.status == 403) {
            throw Recusado(resposta.erro())
        }
        throw IOException(resposta.erro())
    }

    // ── Autenticação (usuário+senha) ────────────────────────────────

    /** Entra com usuário e senha e devolve o token da sessão. */
    suspend fun entrar(usuario: String, senha: String): String {
        val corpo = JSONObject().put("login", usuario).put("senha", senha).put("tipo", "app").put("aparelho", nomeAparelho)
        return exigir(pedir("POST", "/entrar", corpo), 200).json().getString("token")
    }

    // ── Código de TV ────────────────────────────────────────────────

    /** Pede um código para autorizar este aparelho pelo site. O
     *  [CodigoTv] traz o código, o token do aparelho (usado em
     *  [buscarToken]) e o intervalo entre as consultas. */
    suspend fun pedirCodigo(): CodigoTv {
        val corpo = JSONObject().put("aparelho", nomeAparelho)
        val j = exigir(pedir("POST", "/tv/codigo", corpo), 200).json()
        // intervalo padrão 5, limitado a 2..30
        val intervalo = j.optInt("intervalo", 5).coerceIn(2, 30)
        return CodigoTv(j.getString("codigo"), j.getString("aparelho_token"), intervalo)
    }

    /** Consulta do código: token quando autorizado (null = ainda
     *  aguardando); [CodigoVencido] quando expirou. */
    suspend fun buscarToken(aparelhoToken: String): String? {
        val r = pedir("POST", "/tv/token", JSONObject().put("aparelho_token", aparelhoToken))
        return when (r.status) {
            200 -> r.json().getString("token")
            202 -> null
            410 -> throw CodigoVencido()
            else -> { exigir(r); null }
        }
    }

    // ── Sessão ──────────────────────────────────────────────────────

    /** Confere o token: 200 = válido; 401/403 = [Recusado]. */
    suspend fun conferir(token: String) {
        exigir(pedir("GET", "", token = token), 200)
    }

    /** Primeira fonte da conta: "xtream" ou M3U pela `url`; null se não
     *  houver fonte ou se o tipo for desconhecido. */
    suspend fun lista(token: String): SourceConfig? {
        val lista = exigir(pedir("GET", "/fontes", token = token), 200).array()
        val f = lista.optJSONObject(0) ?: return null
        return when (val tipo = f.optString("tipo")) {
            "xtream" -> SourceConfig.Xtream(f.optString("servidor"), f.optString("usuario"), f.optString("senha"))
            "m3u", "" -> f.optString("url").takeIf { it.isNotBlank() }?.let { SourceConfig.M3u(it) }
            else -> null // tipo que o app não sabe tocar
        }
    }

    /** Logout no servidor. Best effort. */
    suspend fun sair(token: String) {
        runCatching { pedir("POST", "/sair", token = token) }
    }

    // ── Perfis ──────────────────────────────────────────────────────
    // Sem internet ou conta sem perfis → vazio.

    /** Perfis da conta, na ordem do servidor. */
    suspend fun listarPerfis(token: String): List<PerfilConta> = runCatching {
        val arr = exigir(pedir("GET", "/perfis", token = token), 200).array()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val avatar = o.optString("avatar", "padrao").ifBlank { "padrao" }
            PerfilConta(o.optLong("id"), o.optString("nome", "Perfil"), o.optBoolean("infantil", false), o.optBoolean("tem_pin", false), avatar)
        }
    }.getOrDefault(emptyList())

    /** Cria um perfil com o [avatar] já escolhido. Null se falhar. */
    suspend fun criarPerfil(token: String, nome: String, infantil: Boolean = false, avatar: String = "padrao"): PerfilConta? = runCatching {
        val av = avatar.lowercase().replace(Regex(""), "").take(30)
        val corpo = JSONObject().put("nome", nome.trim()).put("infantil", infantil).put("avatar", av)
        val id = exigir(pedir("POST", "/perfis", corpo, token), 200, 201).json().optLong("id", 0L)
        if (id > 0) PerfilConta(id, nome.trim(), infantil, false, av.ifBlank { "padrao" })
        else listarPerfis(token).lastOrNull() // sem id na resposta: o último da lista
    }.getOrNull()

    /** Tudo que o perfil tem no servidor (favoritos, histórico e
     *  avisos) numa chamada só. */
    suspend fun obterDadosPerfil(token: String, perfilId: Long): DadosPerfil = withContext(Dispatchers.IO) {
        runCatching {
            val j = exigir(pedir("GET", "/perfis/$perfilId/dados", token = token), 200).json()
            DadosPerfil(
                favoritos = parseFavoritosArray(j.optJSONArray("favoritos")),
                historico = parseHistoricoArray(j.optJSONArray("historico")),
                avisos = parseAvisosArray(j.optJSONArray("avisos"))
            )
        }.getOrNull() ?: DadosPerfil()
    }

    /** Parse dos avisos; uma entrada inválida é ignorada sem derrubar
     *  o lote. */
    internal fun parseAvisosArray(arr: JSONArray?): List<AvisoSerie> {
        if (arr == null) return emptyList()
        val out = mutableListOf<AvisoSerie>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val itemJs = o.optJSONObject("item") ?: continue
            val item = runCatching { toItem(itemJs) }.getOrNull() ?: continue
            val chave = o.optString("chave", item.key.lowercase())
            val visto = o.optLong("visto", 0)
            // sem o campo, é novo se o item foi adicionado depois de visto
            val novoPadrao = item.added > 0 && item.added > visto
            out.add(
                AvisoSerie(
                    chave = chave, item = item, visto = visto,
                    temNovo = o.optBoolean("temNovo", novoPadrao)
                )
            )
        }
        return out
    }

    /** Parse dos favoritos; o parse por entrada não pode derrubar o lote. */
    internal fun parseFavoritosArray(arr: JSONArray?): List<Item> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)?.let { it.optJSONObject("item") ?: it } ?: continue
            runCatching { toItem(o) }.getOrNull()?.let { out.add(it) }
        }
        return out
    }

    internal fun parseHistoricoArray(arr: JSONArray?): List<HistoryEntry> {
        if (arr == null) return emptyList()
        val out = mutableListOf<HistoryEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val itemNode = o.optJSONObject("item") ?: o
            val inner = itemNode.optJSONObject("item") ?: itemNode
            val epNode = itemNode.optJSONObject("ep") ?: o.optJSONObject("ep")
            val item = runCatching { toItem(inner) }.getOrNull() ?: continue
            val ep = epNode?.let { runCatching { toEpisode(it) }.getOrNull() }
            val posSec = o.optDouble("posicao", -1.0)
            val durSec = o.optDouble("duracao", -1.0)
            out.add(
                HistoryEntry(
                    item = item,
                    ep = ep,
                    pos = if (posSec >= 0) (posSec * 1000).toLong() else itemNode.optLong("pos", o.optLong("pos", 0)),
                    dur = if (durSec >= 0) (durSec * 1000).toLong() else itemNode.optLong("dur", o.optLong("dur", 0)),
                    at = itemNode.optLong("at", System.currentTimeMillis())
                )
            )
        }
        return out
    }

    /** Favorita/desfavorita no servidor pela rota por chave
     *  (PUT/DELETE /favoritos/{chave}); 404 cai na rota /favorito. */
    suspend fun salvarFavorito(token: String, perfilId: Long, item: Item, ativo: Boolean) {
        val chave = item.key.lowercase()
        runCatching {
            val r = if (ativo) {
                pedir("PUT", "/perfis/$perfilId/favoritos/${enc(chave)}", JSONObject().put("item", toJson(item)), token)
            } else {
                pedir("DELETE", "/perfis/$perfilId/favoritos/${enc(chave)}", null, token)
            }
            if (r.status != 404) return@runCatching
            if (ativo) pedir("PUT", "/perfis/$perfilId/favorito", JSONObject().put("chave", chave).put("item", toJson(item)).put("ativo", true), token)
            else pedir("PUT", "/perfis/$perfilId/favorito", JSONObject().put("chave", chave).put("item", toJson(item)).put("ativo", false), token)
        }
    }

    /** Grava o progresso por chave (PUT /historico/{chave}, em
     *  segundos); 404 cai em /progresso. */
    suspend fun salvarProgresso(token: String, perfilId: Long, entry: HistoryEntry) {
        val chave = entry.item.key.lowercase()
        val item = toJson(entry.item)
        val ep = entry.ep?.let { toJson(it) }
        val legado = JSONObject().put("item", item).putOpt("ep", ep).put("pos", entry.pos).put("dur", entry.dur).put("at", entry.at)
        val payload = JSONObject().put("item", legado)
            .put("posicao", (entry.pos / 1000.0).coerceIn(0.0, 999999.0))
            .put("duracao", (entry.dur / 1000.0).coerceIn(0.0, 999999.0))
        runCatching {
            val r = pedir("PUT", "/perfis/$perfilId/historico/${enc(chave)}", payload, token)
            if (r.status == 404) pedir("PUT", "/perfis/$perfilId/progresso", payload.put("chave", chave), token)
        }
    }

    /** Apaga o progresso do item no servidor. */
    suspend fun apagarProgresso(token: String, perfilId: Long, chaveItem: String) {
        val chave = chaveItem.lowercase()
        runCatching {
            val r = pedir("DELETE", "/perfis/$perfilId/historico/${enc(chave)}", null, token)
            if (r.status == 404) pedir("DELETE", "/perfis/$perfilId/progresso?chave=${enc(chave)}", null, token)
        }
    }

    /**
     * Entrada de histórico (filme ou episódio aberto) via POST
     * /historico; 404 ou 405 cai em [salvarProgresso].
     */
    suspend fun registrarHistorico(token: String, perfilId: Long, entry: HistoryEntry) {
        runCatching {
            val body = JSONObject().put("chave", entry.item.key.lowercase()).put("item", toJson(entry.item))
            val r = pedir("POST", "/perfis/$perfilId/historico", body, token)
            if (r.status == 404 || r.status == 405) salvarProgresso(token, perfilId, entry)
        }
    }

    // ── TMDb ────────────────────────────────────────────────────────

    /**
     * Consulta o TMDb pelo servidor com título+ano. Best effort:
     * qualquer falha devolve null.
     */
    suspend fun buscarTmdb(titulo: String, tipo: String, ano: String = "", token: String? = null): TmdbInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val url = StringBuilder(base).append("/tmdb?nome=").append(enc(titulo))
                .append("&tipo=metadados&tipo_saida=").append(if (tipo == "series") "series" else "movie")
            if (ano.isNotBlank()) url.append("&ano=").append(enc(ano))
            val req = Request.Builder().url(url.toString()).header("Accept", "application/json")
                .header("Authorization", "Bearer ${token ?: Library.tokenSessao}").get().build()
            Http.client.newCall(req).execute().use { resp ->
                if (resp.code != 200) return@runCatching null
                parseTmdbJson(JSONObject(resp.body?.string().orEmpty()), titulo)
            }
        }.getOrNull()
    }

    /** Parse da resposta do TMDb para [TmdbInfo], separado do HTTP.
     *  Sem título na resposta, usa [tituloPadrao]. */
    internal fun parseTmdbJson(j: JSONObject, tituloPadrao: String): TmdbInfo {
        val generos = j.optJSONArray("generos")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
        } ?: emptyList()
        val motivos = j.optJSONArray("motivos")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
        } ?: emptyList()
        // `nota` pode vir como número ou como texto pronto
        val nota = j.optDouble("nota", 0.0).takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f", it) }
            ?: j.optString("nota").takeIf { it.isNotBlank() }
        return TmdbInfo(
            j.optInt("id", 0),
            j.optString("titulo").ifBlank { tituloPadrao },
            j.optString("sinopse").takeIf { it.isNotBlank() }
                ?: j.optString("overview").takeIf { it.isNotBlank() },
            nota,
            j.optString("ano").takeIf { it.isNotBlank() },
            j.optString("duracao").takeIf { it.isNotBlank() },
            generos,
            j.optString("classificacao").takeIf { it.isNotBlank() } ?: j.optString("idade").takeIf { it.isNotBlank() },
            motivos,
            j.optString("trailer").takeIf { it.isNotBlank() }
                ?: j.optString("youtube").takeIf { it.isNotBlank() },
            j.optString("poster").takeIf { it.isNotBlank() },
            j.optString("fundo").takeIf { it.isNotBlank() }
                ?: j.optString("backdrop").takeIf { it.isNotBlank() },
            parseTemporadas(j.opt("temporadas")),
            parseFillers(j.optJSONArray("fillers"))
        )
    }

    /** Parse das temporadas — forma OBJETO `{"3":"Nome"}` ou ARRAY de
     *  `{numero,nome}`; formas inesperadas = map vazio, nunca exception. */
    internal fun parseTemporadas(raw: Any?): Map<Int, String> {
        val out = HashMap<Int, String>()
        when (raw) {
            is JSONObject -> for (k in raw.keys()) {
                val n = k.toIntOrNull() ?: continue
                val nome = raw.optString(k).trim()
                if (nome.isNotBlank()) out[n] = nome
            }
            is JSONArray -> for (i in 0 until raw.length()) {
                val o = raw.optJSONObject(i) ?: continue
                val n = o.optInt("numero", o.optInt("season_number", i + 1))
                val nome = o.optString("nome", o.optString("name", "")).trim()
                if (nome.isNotBlank()) out[n] = nome
            }
        }
        return out
    }

    /** Parse dos episódios fillers — array de números positivos. */
    internal fun parseFillers(arr: JSONArray?): Set<Int> {
        if (arr == null) return emptySet()
        val out = HashSet<Int>()
        for (i in 0 until arr.length()) {
            val n = arr.optInt(i, -1)
            if (n > 0) out.add(n)
        }
        return out
    }

    // ── Marcas de pular ─────────────────────────────────────────────

    /**
     * Abertura/resumo/créditos desta temporada+episódio. Null se não
     * houver marcas ou em qualquer falha da consulta; cancelamento
     * repropaga.
     */
    suspend fun buscarMarcas(
        nomeSerie: String, ano: String = "", temporada: Int, episodio: Int,
        duracaoSeg: Long? = null, absoluto: Int? = null, tmdbId: String? = null, token: String? = null
    ): MarcasEpisodio? {
        // normaliza o nome antes da busca
        val nome = nomeSerie.replace(Regex("\\[.*?]|\\(.*?\\)"), " ").replace(Regex("\\s+"), " ").trim()
        if (nome.isEmpty()) return null
        val sb = StringBuilder("/marcas?nome=").append(enc(nome)).append("&temporada=").append(temporada).append("&episodio=").append(episodio)
        if (ano.isNotBlank()) sb.append("&ano=").append(enc(ano))
        if (duracaoSeg != null && duracaoSeg > 0) sb.append("&duracao=").append(duracaoSeg)
        if (absoluto != null && absoluto > 0) sb.append("&absoluto=").append(absoluto)
        if (tmdbId != null && tmdbId.isNotBlank()) sb.append("&tmdb=").append(enc(tmdbId))
        val j = try {
            val r = pedir("GET", sb.toString(), token = token ?: Library.tokenSessao)
            if (r.status != 200) return null
            r.json()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        fun trecho(vararg chaves: String): Pair<Int?, Int?> {
            val t = chaves.firstNotNullOfOrNull { j.optJSONObject(it) } ?: return null to null
            val ini = t.optDouble("inicio", -1.0).takeIf { it >= 0 }?.toInt()
            val fim = t.optDouble("fim", -1.0).takeIf { it > 0 }?.toInt()
            return if (ini != null && fim != null && fim > ini) ini to fim else null to null
        }
        val (ia, fa) = trecho("abertura", "intro")
        val (ir, fr) = trecho("resumo", "recap")
        val creditos = j.optJSONObject("creditos") ?: j.optJSONObject("outro")
        val ic = creditos?.optDouble("inicio", -1.0)?.takeIf { it > 0 }?.toInt()
        // o fim dos créditos só vale depois do início
        val fc = creditos?.optDouble("fim", -1.0)?.takeIf { ic != null && it > ic }?.toInt()
        if (ia == null && ir == null && ic == null) return null
        return MarcasEpisodio(ia, fa, ir, fr, ic, fc)
    }

    // ── Avisos de episódio novo ─────────────────────────────────────

    /** Lista os avisos do perfil (ou da conta, sem perfil). Vazio se falhar. */
    suspend fun listarAvisos(token: String, perfilId: Long? = null): List<AvisoSerie> = withContext(Dispatchers.IO) {
        runCatching {
            val url = if (perfilId != null && perfilId > 0) "/perfis/$perfilId/avisos" else "/avisos"
            parseAvisosArray(exigir(pedir("GET", url, token = token), 200).array())
        }.getOrElse { emptyList() }
    }

    /** Salva/atualiza o aviso pela rota por chave (PUT /avisos/{chave});
     *  404 cai no POST /avisos. */
    suspend fun salvarAviso(token: String, perfilId: Long, serie: Item, visto: Long) {
        val chave = "series:${serie.id}"
        val body = JSONObject().put("item", toJson(serie)).put("visto", visto)
        runCatching {
            val r = pedir("PUT", "/perfis/$perfilId/avisos/${enc(chave)}", body, token)
            if (r.status == 404) pedir("POST", "/avisos", body.put("chave", chave), token)
        }
    }

    /** Remove o aviso. Best effort. */
    suspend fun apagarAviso(token: String, perfilId: Long, serie: Item) {
        val chave = "series:${serie.id}"
        runCatching {
            val r = pedir("DELETE", "/perfis/$perfilId/avisos/${enc(chave)}", null, token)
            if (r.status == 404) pedir("DELETE", "/avisos?chave=${enc(chave)}", null, token)
        }
    }

    // ── Notificação push ────────────────────────────────────────────

    /** Registra o token de push no servidor, com o perfil ativo quando
     *  houver. Vai no corpo, nunca na URL. Best effort. */
    suspend fun registrarTokenNotificacao(tokenSessao: String?, tokenPush: String) {
        val body = JSONObject().put("token", tokenPush).put("plataforma", "android")
            .put("aparelho", nomeAparelho).putOpt("perfil_id", Library.perfilAtivo?.id?.takeIf { it > 0 })
        runCatching { pedir("POST", "/notificacoes/token", body, tokenSessao) }
    }

}
