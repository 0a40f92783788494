/*
 * Turns a user's pick of a catalog item into either navigation or playback. Live channels, movies
 * and series episodes are each mapped into a list of PlayItem with a start index and a start
 * position. That list is then written into the shared PlayerQueue fields before PlayerActivity is
 * launched, so the queue must be filled before the activity starts. Series playback first loads
 * episodes in a coroutine on the given scope, and it falls back to the details screen when no
 * episodes arrive. playLabel picks the play-button text from a history entry.
 */
package br.com.vellerel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import br.com.vellerel.data.Catalog
import br.com.vellerel.data.Episode
import br.com.vellerel.data.HistoryEntry
import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.Library
import br.com.vellerel.data.ehSerieVertical
import br.com.vellerel.data.limparTituloEpisodio
import br.com.vellerel.data.limparTituloObra
import br.com.vellerel.player.PlayItem
import br.com.vellerel.player.PlayerActivity
import br.com.vellerel.player.PlayerQueue
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Actions(
    private val context: Context,
    val vm: MainViewModel,
    private val catalog: Catalog,
    private val scope: CoroutineScope,
    private val open: (Screen) -> Unit,
) {
    fun number(channel: Item): Int? = vm.channelNumber[channel.key]

    fun openDetails(item: Item) = open(Screen.Details(item))
    fun browse(title: String, items: List<Item>) = open(Screen.Browse(title, items))

    fun select(item: Item, list: List<Item>) {
        if (item.kind == Kind.LIVE) playLive(item, list) else openDetails(item)
    }

    // TV ao vivo: zapeável dentro da própria lista de onde saiu; sem canais tocáveis = categoria do catálogo
    fun playLive(channel: Item, list: List<Item>) {
        // Only playable live channels from the caller's list are kept. play passes an empty list,
        // which forces the catalog fallback to the channel's category.
        val vivo = list.filter { it.kind == Kind.LIVE && it.url != null }
        // Channels without a URL are dropped from either list, so the url!! below only runs on
        // filtered items.
        val zap = vivo.ifEmpty { catalog.live.items.filter { it.categoryId == channel.categoryId && it.url != null } }
        // If the channel is missing from the zap list, indexOfFirst gives -1, which becomes 0, so
        // playback starts at the first channel.
        val idx = zap.indexOfFirst { it.key == channel.key }.coerceAtLeast(0)
        val items = zap.map { PlayItem(it.name, it.url!!, true, it, null, number(it)) }
        start(items, idx, 0L, false, false)
    }

    fun playMovie(movie: Item, fromMs: Long? = null) {
        val url = movie.url ?: return
        // Reabre direto na posição salva (fromMs explícito > progresso do histórico > início).
        val item = PlayItem(movie.name.limparTituloObra(), url, false, movie, null, null)
        val pos = fromMs ?: Library.progress(movie)?.pos ?: 0L
        start(listOf(item), 0, pos, false, false)
    }

    // episódios da série; lista vazia em caso de erro (cancelamento é repassado)
    private suspend fun episodiosOuVazio(series: Item): List<Episode> {
        return try {
            vm.episodes(series)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun playEpisodes(
        series: Item,
        episodes: List<Episode>,
        index: Int,
        fromMs: Long,
        pularFillers: Boolean = Library.pularFillers(series),
        modoReels: Boolean = !ehModoTv(context) && ehSerieVertical(series, catalog),
    ) {
        val nomeSerie = series.name.limparTituloObra()
        val items = episodes.map { ep ->
            val tituloEp = ep.title.limparTituloEpisodio(series.name, ep.number)
            PlayItem(
                "$nomeSerie: T${ep.season} E${ep.number}, $tituloEp", ep.url, false,
                series.copy(name = nomeSerie), ep.copy(title = tituloEp),
            )
        }
        // The index is clamped into the list: with 5 episodes, an index of 7 becomes 4. An empty
        // list gives the range 0..0, and start then returns without launching anything.
        start(items, index.coerceIn(0, (episodes.size - 1).coerceAtLeast(0)), fromMs, pularFillers, modoReels)
    }

    // Abre a série direto no modo Reels, a partir do episódio salvo (ou do início)
    fun playReels(series: Item) {
        // Movies and live channels have no episodes, so they take the normal play path.
        if (series.kind != Kind.SERIES) {
            play(series)
            return
        }
        scope.launch {
            val eps = episodiosOuVazio(series)
            if (eps.isEmpty()) {
                openDetails(series)
                return@launch
            }
            val pular = Library.pularFillers(series)
            val salvo = Library.progress(series)
            // The saved episode is matched by URL, not by number. If it is no longer listed, the
            // -1 becomes null and the saved position is ignored.
            val salvoIdx = salvo?.ep?.let { epSalvo -> eps.indexOfFirst { it.url == epSalvo.url }.takeIf { it >= 0 } }
            // With no saved match and fillers skipped, playback starts at the first non-filler
            // episode. For example, if episodes 0 and 1 are fillers and 2 is not, the index is 2.
            // If every episode is a filler, the -1 becomes 0.
            val idx = salvoIdx ?: if (pular) eps.indexOfFirst { !it.ehFiller }.coerceAtLeast(0) else 0
            // The saved position is only reused for the saved episode, so an old offset is never
            // applied to a different episode.
            playEpisodes(series, eps, idx, if (salvoIdx != null) (salvo?.pos ?: 0L) else 0L, pular, modoReels = true)
        }
    }

    // Play direto: filme toca no ato e série abre na última posição salva (ou no início)
    fun play(item: Item) {
        when (item.kind) {
            Kind.LIVE -> playLive(item, emptyList())
            Kind.MOVIE -> playMovie(item)
            Kind.SERIES -> scope.launch {
                val eps = episodiosOuVazio(series = item)
                if (eps.isEmpty()) { openDetails(item); return@launch }
                val pular = Library.pularFillers(item)
                val salvo = Library.progress(item)
                val salvoIdx = salvo?.ep?.let { epSalvo ->
                    eps.indexOfFirst { it.url == epSalvo.url }.takeIf { it >= 0 }
                }
                val idx = (salvoIdx ?: if (pular) eps.indexOfFirst { !it.ehFiller }.coerceAtLeast(0) else 0)
                // This repeats playReels' choice of start episode, but Reels mode is used only off
                // TV and only for vertical series.
                playEpisodes(item, eps, idx, if (salvoIdx != null) (salvo?.pos ?: 0L) else 0L, pular, modoReels = !ehModoTv(context) && ehSerieVertical(item, catalog))
            }
        }
    }

    fun resume(h: HistoryEntry) = play(h.item)

    fun abrirTrailer(chaveYoutube: String?, tituloItem: String, ano: String? = null) {
        // A YouTube key gives a direct video link. Without one, the cleaned title, the optional
        // year and fixed search words are URL-encoded into a search link.
        val url = if (!chaveYoutube.isNullOrBlank()) {
            "https://www.youtube.com/watch?v=${chaveYoutube.trim()}"
        } else {
            val q = listOfNotNull(tituloItem.limparTituloObra(), ano, "trailer dublado legendado")
                .joinToString(" ")
            "https://www.youtube.com/results?search_query=" + URLEncoder.encode(q, "UTF-8")
        }
        // A missing handler for the intent, or any launch error, is swallowed. NEW_TASK is needed
        // when context is not an Activity.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        }
    }

    private fun start(items: List<PlayItem>, index: Int, startMs: Long, pularFillers: Boolean, modoReels: Boolean) {
        // With no items, PlayerQueue keeps its previous contents and no player opens.
        if (items.isEmpty()) return
        PlayerQueue.items = items
        PlayerQueue.index = index
        PlayerQueue.startMs = startMs
        PlayerQueue.pularFillers = pularFillers
        PlayerQueue.modoReels = modoReels
        context.startActivity(Intent(context, PlayerActivity::class.java))
    }
}

// rótulo do botão de play baseado no histórico (continuar episódio/posição).
fun playLabel(item: Item, progress: HistoryEntry?): String = when {
    item.kind == Kind.LIVE -> "Assistir"
    // A saved episode always gives a "Continue" label, whatever its position.
    progress?.ep != null -> "Continuar T${progress.ep.season} E${progress.ep.number}"
    // 30_000 ms is 30 seconds. A movie stopped at 45_000 shows "Continuar", while one stopped at
    // 20_000 shows "Assistir".
    progress != null && progress.pos > 30_000L -> "Continuar"
    else -> "Assistir"
}
