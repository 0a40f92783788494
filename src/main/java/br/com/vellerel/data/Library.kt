/*
 * Keeps a per-profile favorites list, watch history, series alerts and filler-skip settings as
 * JSON arrays in one SharedPreferences file, with each key prefixed by the namespace and profile.
 * Reads go through lerLista, which parses the stored string and caches the result until the raw
 * text changes. Local changes go through write or a direct edit and bump the Compose-observed
 * version counter. init must run first, otherwise reads come back empty and writes are ignored.
 * When a session token and a server profile (id above zero) are set, changes are also sent to
 * NativaApi on a background scope, and sincronizarComServidor merges the server batch into local
 * storage.
 */
package br.com.vellerel.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Minha lista + histórico + avisos de episódios novos. Muda de pasta por perfil. */
object Library {
    private lateinit var sp: SharedPreferences
    /**
     * Prefix for every key; init replaces it, and nsDoPerfil combines it with the profile id.
     */
    private var ns = "demo"
    var tokenSessao: String? = null
        private set
    /**
     * SupervisorJob keeps one failed upload or sync from cancelling the other launches on this
     * scope; all of them run on the IO dispatcher.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Compose state, so UI that reads the active profile recomposes when configurarSessao changes
     * it.
     */
    var perfilAtivo: PerfilConta? by mutableStateOf<PerfilConta?>(null)
        private set

    /** Pasta de um perfil específico (SharedPreferences). null/0 = pasta base do namespace. */
    private fun nsDoPerfil(pid: Long?): String =
        if (pid == null || pid == 0L) ns else "$ns:p$pid"

    /** Pasta do perfil que está ativo agora. */
    private val chaveNs: String get() = nsDoPerfil(perfilAtivo?.id)

    // Só perfis com id de servidor (> 0) sincronizam.
    private fun perfilDoServidor(): PerfilConta? = perfilAtivo?.takeIf { it.id > 0L }

    /** Contador incrementado a cada mudança salva. */
    var version by mutableIntStateOf(0)
        private set

    /**
     * Must be called before the other members. The same "library" file serves every namespace,
     * which are kept apart only by key prefix: namespace "demo" with profile 7 gives keys like
     * "demo:p7:fav".
     */
    fun init(context: Context, namespace: String) {
        sp = context.getSharedPreferences("library", Context.MODE_PRIVATE)
        ns = namespace
        // Bumping version makes observers re-read lists now that storage is available and the
        // namespace may have changed.
        version++
    }

    /**
     * The token is kept for later uploads. A pull from the server starts only for a non-blank
     * token and a profile id above zero, so profiles with id 0 or below stay local.
     */
    fun configurarSessao(token: String?, perfil: PerfilConta?) {
        tokenSessao = token
        perfilAtivo = perfil
        version++
        if (!token.isNullOrBlank() && perfil != null && perfil.id > 0L) {
            sincronizarComServidor(token, perfil.id)
        }
    }

    fun sincronizarComServidor(
        token: String? = tokenSessao,
        perfilId: Long? = perfilAtivo?.id,
    ) {
        // Any missing piece makes this a silent no-op, including a call made before init.
        if (token.isNullOrBlank() || perfilId == null || perfilId <= 0L || !::sp.isInitialized) return
        // The target folder is fixed now, so if the active profile changes while the fetch runs,
        // the merged data still lands in the folder of the profile it was fetched for.
        val alvo = nsDoPerfil(perfilId)
        syncScope.launch {
            val lote = try {
                obterDadosPerfil(perfilId, token)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally. Any other failure
                // drops this sync and leaves local data unchanged.
                throw ce
            } catch (_: Exception) {
                return@launch
            }
            // Local entries are appended after the server batch and distinctBy keeps the first
            // occurrence, so on a key clash the server copy wins (history is sorted by time first,
            // so there the newer one wins) and local-only entries survive.
            val sps = sp.edit()
            // An empty server list counts as no data, so the local list is kept as it is instead
            // of being cleared.
            if (lote.favoritos.isNotEmpty()) {
                // Stored entries that no longer parse are dropped during the merge.
                val locais = locais(alvo, "fav").mapNotNull { runCatching { it.toItem() }.getOrNull() }
                sps.putString(
                    "$alvo:fav",
                    JSONArray((lote.favoritos + locais).distinctBy { it.key }.map { it.toJson() }).toString(),
                )
            }
            // History ends up newest first by at, with one entry per item key, capped at 40 like
            // record.
            if (lote.historico.isNotEmpty()) {
                val locais = locais(alvo, "hist").mapNotNull { paraHistorico(it) }
                sps.putString(
                    "$alvo:hist",
                    JSONArray(
                        (lote.historico + locais)
                            .sortedByDescending { it.at }
                            .distinctBy { it.item.key }
                            .take(40)
                            .map { historicoJson(it) }
                    ).toString(),
                )
            }
            // Alerts merge like favorites, with the server copy and its visto winning on a clash.
            if (lote.avisos.isNotEmpty()) {
                val locais = locais(alvo, "avisos").mapNotNull { paraAviso(it) }
                sps.putString(
                    "$alvo:avisos",
                    JSONArray((lote.avisos + locais).distinctBy { it.item.key }.map { avisoJson(it) }).toString(),
                )
            }
            // All three lists are committed in one asynchronous apply, and version then tells
            // observers to re-read.
            sps.apply()
            version++
        }
    }

    /**
     * Stores under the active profile's folder and does nothing before init.
     */
    private fun write(key: String, arr: JSONArray) {
        if (!::sp.isInitialized) return
        sp.edit().putString("$chaveNs:$key", arr.toString()).apply()
        version++
    }

    // ---- Serialização ----

    private fun historicoJson(h: HistoryEntry): JSONObject =
        JSONObject()
            .put("item", h.item.toJson())
            .putOpt("ep", h.ep?.toJson())
            .put("pos", h.pos)
            .put("dur", h.dur)
            .put("at", h.at)

    /**
     * Missing pos, dur or at read as 0. A missing or malformed item makes the whole entry null, so
     * callers skip it.
     */
    private fun paraHistorico(o: JSONObject): HistoryEntry? = runCatching {
        HistoryEntry(
            item = o.getJSONObject("item").toItem(),
            ep = o.optJSONObject("ep")?.toEpisode(),
            pos = o.optLong("pos"),
            dur = o.optLong("dur"),
            at = o.optLong("at"),
        )
    }.getOrNull()

    /**
     * temNovo is not saved; paraAviso recomputes it from item.added and visto.
     */
    private fun avisoJson(a: AvisoSerie): JSONObject =
        JSONObject()
            .put("chave", a.chave)
            .put("item", a.item.toJson())
            .put("visto", a.visto)

    private fun paraAviso(o: JSONObject): AvisoSerie? = runCatching {
        val item = o.getJSONObject("item").toItem()
        // visto is in seconds and defaults to 0, so an entry without it counts as new whenever
        // item.added is positive.
        val visto = o.optLong("visto", 0)
        AvisoSerie(
            chave = o.optString("chave", "series:${item.id}"),
            item = item,
            visto = visto,
            temNovo = item.added > 0L && item.added > visto,
        )
    }.getOrNull()

    /**
     * The newest additions come first, since toggleFavorite prepends.
     */
    fun favorites(): List<Item> = lerLista("fav") { runCatching { it.toItem() }.getOrNull() }

    fun isFavorite(item: Item) = favorites().any { it.key == item.key }

    /**
     * Local storage is updated first, and the server call runs in the background without waiting.
     * The flag sent says whether the item is now a favorite.
     */
    fun toggleFavorite(item: Item) {
        val atual = favorites()
        val jaTinha = atual.any { it.key == item.key }
        val arr = if (jaTinha) atual.filter { it.key != item.key } else listOf(item) + atual
        write("fav", JSONArray(arr.map { it.toJson() }))
        val token = tokenSessao
        val perfilId = perfilDoServidor()?.id
        if (!token.isNullOrBlank() && perfilId != null) {
            syncScope.launch { NativaApi.salvarFavorito(token, perfilId, item, !jaTinha) }
        }
    }

    fun history(): List<HistoryEntry> = lerLista("hist") { paraHistorico(it) }

    /**
     * History is kept newest first with one entry per key, so the first match is the latest
     * progress.
     */
    fun progress(item: Item) = history().firstOrNull { it.item.key == item.key }

    fun record(item: Item, ep: Episode?, pos: Long, dur: Long) {
        // An item counts as finished only past 95% of a known duration. With dur 100000 and pos
        // 96000, 96000 > 95000, so it is finished; dur 0 never counts as finished.
        val terminou = dur > 0 && pos > dur * 0.95
        // Removing the old entry before prepending keeps one entry per item key.
        val lista = history().filterNot { it.item.key == item.key }
        val entry = HistoryEntry(
            item,
            ep,
            if (terminou) 0L else pos,
            dur,
            System.currentTimeMillis(),
        )
        // A finished movie leaves history. A finished series episode stays, with its position
        // reset to 0.
        val arr = (if (terminou && item.kind == Kind.MOVIE) emptyList() else listOf(entry)) + lista
        write("hist", JSONArray(arr.take(40).map { historicoJson(it) }))
        val token = tokenSessao
        val perfilId = perfilDoServidor()?.id
        if (!token.isNullOrBlank() && perfilId != null) {
            syncScope.launch {
                // The server mirrors the local choice: it deletes progress for a finished movie
                // and otherwise saves the new entry.
                if (terminou && item.kind == Kind.MOVIE) {
                    NativaApi.apagarProgresso(token, perfilId, item.key)
                } else {
                    NativaApi.salvarProgresso(token, perfilId, entry)
                }
            }
        }
    }

    /**
     * Drops the item locally and, when a server profile is active, asks the server to delete its
     * progress.
     */
    fun removerProgresso(item: Item) {
        val arr = history().filterNot { it.item.key == item.key }
        write("hist", JSONArray(arr.map { historicoJson(it) }))
        val token = tokenSessao
        val perfilId = perfilDoServidor()?.id
        if (!token.isNullOrBlank() && perfilId != null) {
            syncScope.launch { NativaApi.apagarProgresso(token, perfilId, item.key) }
        }
    }

    /* ---------- pular fillers: por série ou um padrão global ---------- */

    fun pularFillers(serie: Item? = null): Boolean {
        // Before init the answer is false.
        if (!::sp.isInitialized) return false
        val porSerie = serie?.let { "$chaveNs:skip_filler:${it.key}" }
        // A per-series answer overrides the global default, even when that answer is false.
        if (porSerie != null && sp.contains(porSerie)) return sp.getBoolean(porSerie, false)
        return sp.getBoolean("$chaveNs:skip_filler_global", false)
    }
    /** Já respondeu esta série antes? */
    fun jaPerguntouFillers(serie: Item) =
        ::sp.isInitialized && sp.contains("$chaveNs:skip_filler:${serie.key}")

    /** Preferência de pular automaticamente. */
    fun pularSozinho(): Boolean =
        ::sp.isInitialized && sp.getBoolean("$chaveNs:pular_sozinho", false)

    fun definirPularSozinho(ligado: Boolean) {
        if (!::sp.isInitialized) return
        sp.edit().putBoolean("$chaveNs:pular_sozinho", ligado).apply()
        version++
    }

    /**
     * Writes only the per-series answer and leaves the global default alone, so jaPerguntouFillers
     * turns true for this series.
     */
    fun definirPularFillers(serie: Item, pular: Boolean) {
        if (!::sp.isInitialized) return
        sp.edit().putBoolean("$chaveNs:skip_filler:${serie.key}", pular).apply()
        version++
    }

    /** Vale para esta série e vira o padrão das próximas. */
    fun alternarPularFillers(serie: Item? = null): Boolean {
        if (!::sp.isInitialized) return false
        // Flips the effective value. With series A stored as true and global false, calling with A
        // writes false to both keys.
        val novo = !pularFillers(serie)
        // The global default and the series answer are saved in one edit.
        sp.edit().apply {
            putBoolean("$chaveNs:skip_filler_global", novo)
            if (serie != null) putBoolean("$chaveNs:skip_filler:${serie.key}", novo)
        }.apply()
        version++
        return novo
    }

    /* ---------- histórico de "o que é novo" ---------- */

    fun avisos(): List<AvisoSerie> = lerLista("avisos") { paraAviso(it) }

    fun acompanhaSerie(serie: Item) = avisos().any { it.item.key == serie.key }

    fun alternarAvisoSerie(serie: Item) {
        // Only series can be followed; other kinds are ignored.
        if (serie.kind != Kind.SERIES) return
        val atual = avisos()
        val jaTem = atual.any { it.item.key == serie.key }
        // Seconds, to match the scale compared against item.added in paraAviso and novidades.
        val agora = System.currentTimeMillis() / 1000
        // Taking the later of added and now means nothing already in the catalog counts as new.
        // With added 500 and now 400, visto is 500, and an alert shows only once added passes 500.
        val base = maxOf(serie.added, agora)
        val arr = if (jaTem) atual.filterNot { it.item.key == serie.key }
        else listOf(AvisoSerie(chave = "series:${serie.id}", item = serie, visto = base)) + atual
        write("avisos", JSONArray(arr.map { avisoJson(it) }))
        val token = tokenSessao
        val perfilId = perfilDoServidor()?.id
        if (!token.isNullOrBlank() && perfilId != null) {
            syncScope.launch {
                if (jaTem) NativaApi.apagarAviso(token, perfilId, serie)
                else NativaApi.salvarAviso(token, perfilId, serie, base)
            }
        }
    }

    /**
     * Sets visto for the matching series only. If the series is not followed, the list is written
     * back unchanged and the server still receives a save.
     */
    fun marcarAvisoVisto(serie: Item) {
        val agora = System.currentTimeMillis() / 1000
        val base = maxOf(serie.added, agora)
        val arr = avisos().map {
            if (it.item.key == serie.key) it.copy(visto = base, temNovo = false) else it
        }
        write("avisos", JSONArray(arr.map { avisoJson(it) }))
        val token = tokenSessao
        val perfilId = perfilDoServidor()?.id
        if (!token.isNullOrBlank() && perfilId != null) {
            syncScope.launch { NativaApi.salvarAviso(token, perfilId, serie, base) }
        }
    }

    /**
     * Refreshes each followed item from the catalog so that a newer added value can flag new
     * episodes. Series missing from the catalog keep the stored copy.
     */
    fun novidades(catalog: Catalog?): List<AvisoSerie> {
        val series = catalog?.series?.items?.associateBy { it.key } ?: emptyMap()
        // The stable sort on temNovo puts new series first and keeps the stored order within each
        // group.
        return avisos().map { aviso ->
            val atual = series[aviso.item.key] ?: aviso.item
            // The condition groups as (added > 0 and added > visto) or the stored temNovo.
            aviso.copy(
                item = atual,
                temNovo = atual.added > 0L && atual.added > aviso.visto || aviso.temNovo,
            )
        }.sortedByDescending { it.temNovo }
    }

    /** Descobre perfil de gosto por categoria/gênero em favoritos+histórico. */
    fun recomendados(catalog: Catalog, limite: Int = 30): List<Item> {
        // Live items are left out as taste signals and, since candidates come only from series and
        // movies, as suggestions.
        val base = (favorites() + history().map { it.item }).filter { it.kind != Kind.LIVE }
        if (base.isEmpty()) return emptyList()
        // Anything already favorited or watched is excluded from the results.
        val jaVi = base.map { it.key }.toHashSet()
        val catPeso = HashMap<String, Int>()
        val genPeso = HashMap<String, Int>()
        // Each appearance adds 3 to its category and 4 to each genre piece, so repeated items
        // weigh more.
        fun pesoCategoria(categoryId: String) {
            if (categoryId.isNotBlank()) catPeso[categoryId] = (catPeso[categoryId] ?: 0) + 3
        }
        fun pesoGenero(genero: String?) {
            genero?.split(',', '/', '|')?.map { norm(it) }?.filter { it.isNotBlank() }
                ?.forEach { genPeso[it] = (genPeso[it] ?: 0) + 4 }
        }
        for (item in base) {
            pesoCategoria(item.categoryId)
            // Gênero: o do próprio item ou, se faltar, o dos metadados.
            pesoGenero(item.genre ?: Metadata.get(item)?.genre)
        }
        // For example, one favorite in category "12" with genre "Drama" gives catPeso 12=3 and a
        // Drama weight of 4. A candidate in category 12 with genre "Drama" and rating "8" then
        // scores 3 + 4 + 4 = 11.
        return (catalog.series.items + catalog.movies.items)
            .filter { it.key !in jaVi }
            .mapNotNull { item ->
                var score = catPeso[item.categoryId] ?: 0
                if (!item.genre.isNullOrBlank() && genPeso.isNotEmpty()) {
                    score += item.genre.split(',', '/', '|').map { norm(it) }
                        .sumOf { genPeso[it] ?: 0 }
                }
                // Candidates with no category or genre match are dropped before the rating is
                // added, so rating alone never qualifies an item. Ties go to the larger added.
                if (score <= 0) null else item to (score + ((item.rating?.toFloatOrNull() ?: 0f) * 0.5f).toInt())
            }
            .sortedWith(compareByDescending<Pair<Item, Int>> { it.second }.thenByDescending { it.first.added })
            .take(limite).map { it.first }
    }

    /**
     * Parses the stored array for the active profile and caches the converted list under the full
     * key, reused while the raw string is identical.
     */
    private fun <T : Any> lerLista(
        key: String,
        convert: (JSONObject) -> T?,
    ): List<T> {
        if (!::sp.isInitialized) return emptyList()
        val k = "$chaveNs:$key"
        // A missing key reads as an empty array.
        val raw = sp.getString(k, null) ?: "[]"
        cache[k]?.let { (lastRaw, cached) ->
            if (lastRaw == raw) {
                @Suppress("UNCHECKED_CAST")
                return cached as List<T>
            }
        }
        // Malformed JSON yields an empty list rather than an error, and any entry for which
        // convert returns null is dropped.
        val lista = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val fresh = lista.objects().mapNotNull(convert)
        cache[k] = raw to fresh
        return fresh
    }

    /**
     * Holds the raw text each list came from next to its parsed form. Entries are only replaced,
     * never removed, so other profiles' lists stay cached.
     */
    private val cache = HashMap<String, Pair<String, List<Any>>>()

    /**
     * Reads a list straight from a given folder, bypassing the cache and the active profile, so
     * sync can merge into the folder it was started for.
     */
    private fun locais(alvo: String, chave: String): List<JSONObject> {
        return runCatching { JSONArray(sp.getString("$alvo:$chave", null) ?: "[]") }
            .getOrElse { JSONArray() }
            .objects()
    }
}
