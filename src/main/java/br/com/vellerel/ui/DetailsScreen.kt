/*
 * Renders the details page for one catalog item and wires its buttons to playback, favorites,
 * progress and follow toggles. Episodes are loaded once per item through produceState. They feed a
 * sorted list of distinct seasons, the selected season in seasonState and the episode row for that
 * season. For series that have fillers, play requests go through tocarPerguntando. It either plays
 * at once with the stored skip choice, or parks the play callback in pergunta until the dialog at
 * the end answers. Reads of Metadata.version and Library.version at the top make cached metadata
 * and library changes redraw the screen.
 */
package br.com.vellerel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import br.com.vellerel.data.Catalog
import br.com.vellerel.data.Episode
import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.Library
import br.com.vellerel.data.Metadata
import br.com.vellerel.data.MovieInfo
import br.com.vellerel.data.ehSerieVertical
import br.com.vellerel.data.limparTituloObra
import java.util.concurrent.CancellationException

/**
 * Detalhes de um filme ou série: fundo, título, ficha (ano · gênero · duração · nota · classificação),
 * sinopse e ações; nas séries, as abas de temporada e os episódios.
 */
@Composable
fun DetailsScreen(item: Item, catalog: Catalog, vm: MainViewModel, actions: Actions, onBack: () -> Unit) {
    // Back on the remote leaves this screen through onBack instead of the default handling.
    BackHandler(onBack = onBack)
    val serie = item.kind == Kind.SERIES
    // Metadados do cache; Metadata.version recompõe quando a busca termina. Nas séries quem busca
    // é vm.episodes (antes de marcar os fillers), para não consultar as fontes duas vezes.
    @Suppress("UNUSED_VARIABLE") val versaoMeta = Metadata.version
    // Holds whatever is cached right now and may be null on first composition. Until it arrives,
    // the ficha, plot and title data below fall back to the item's own fields.
    val info: MovieInfo? = Metadata.get(item)
    // null enquanto carrega; vazia quando a fonte não tem episódios ou falhou.
    val episodes by produceState<List<Episode>?>(if (serie) null else emptyList(), item) {
        // Items that are not series only trigger the metadata fetch. Their value stays the empty
        // list, so no episode UI appears.
        if (!serie) {
            vm.movieInfo(item)
            return@produceState
        }
        value = try {
            vm.episodes(item)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On any other failure, metadata is still requested on its own, and the empty list
            // shows the no-episodes message.
            vm.movieInfo(item)
            emptyList()
        }
    }
    // Lido para recompor quando favoritos, histórico, avisos ou a escolha dos fillers mudam.
    @Suppress("UNUSED_VARIABLE") val versao = Library.version
    val progresso = Library.progress(item)
    val eps = episodes.orEmpty()
    // Drives both the fillers question and the Pular fillers button. It is false while loading,
    // because eps is empty then.
    val temFillers = eps.any { it.ehFiller }
    // Sorted season numbers without repeats: episodes in seasons 2, 1, 2 give [1, 2]. Recomputed
    // only when the episode list changes.
    val seasons = remember(eps) { eps.map { it.season }.distinct().sorted() }
    // -1 means no season chosen yet. Keyed on item, so the choice survives recompositions but not
    // a change of item.
    val seasonState = remember(item) { mutableIntStateOf(-1) }
    LaunchedEffect(seasons) {
        // Começa na temporada do episódio salvo, senão na primeira.
        if (seasonState.intValue !in seasons) {
            // Example: with seasons [1, 2, 3], saved progress in season 3 selects 3, and progress
            // in season 5 or no progress selects 1. An empty list leaves -1. The guard above keeps
            // a season the user already picked when seasons is recomputed.
            seasonState.intValue = progresso?.ep?.season?.takeIf { it in seasons } ?: seasons.firstOrNull() ?: -1
        }
    }
    // Pergunta pendente sobre os fillers: guarda o que tocar depois da resposta.
    var pergunta by remember(item) { mutableStateOf<((Boolean) -> Unit)?>(null) }
    // Wraps a play action. If the series has fillers and the question was never answered, the
    // action is stored in pergunta, which opens the dialog. Otherwise the action runs at once with
    // the saved skip choice.
    val tocarPerguntando: ((Boolean) -> Unit) -> Unit = { tocar ->
        if (temFillers && !Library.jaPerguntouFillers(item)) pergunta = tocar else tocar(Library.pularFillers(item))
    }
    // Attached to the play button. requestInitialFocus runs once per item, so the remote starts on
    // play.
    val foco = remember { FocusRequester() }
    LaunchedEffect(item) { requestInitialFocus(foco) }

    // O app não carrega imagens (ver MediaCard): o fundo é o mesmo brilho âmbar do login.
    Box(
        Modifier.fillMaxSize().background(noite)
            .background(Brush.radialGradient(listOf(ambar.copy(alpha = 0.1f), Color.Transparent), radius = 1400f)),
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 48.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                item.name.limparTituloObra(), style = MaterialTheme.typography.displaySmall, color = abajur,
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 640.dp),
            )
            // Fetched metadata wins over catalog fields one by one, and null or blank parts drop
            // out. For example, year 2020, no genre, no duration and rating 7.5 give "2020 · ★
            // 7.5".
            val ficha = listOfNotNull(
                info?.year ?: item.year, info?.genre ?: item.genre, info?.duration,
                (info?.rating ?: item.rating)?.let { "★ $it" },
            ).filter { it.isNotBlank() }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (ficha.isNotEmpty()) Text(ficha.joinToString(" · "), style = MaterialTheme.typography.titleMedium, color = apagado)
                // The age rating appears as an outlined badge only when the metadata has a
                // non-blank value.
                info?.classificacao?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it, style = MaterialTheme.typography.labelLarge, color = abajur,
                        modifier = Modifier.border(1.dp, apagado, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
            (info?.plot ?: item.plot)?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it, style = MaterialTheme.typography.bodyLarge, color = abajur, maxLines = 5,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 620.dp),
                )
            }
            // Fileira comum (não preguiçosa): o botão de play existe já na composição e recebe o foco.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The label comes from playLabel and the saved progress. For series, the click
                // goes through tocarPerguntando, and the lambda ignores the boolean it receives.
                // Other kinds play directly.
                BotaoTv(
                    playLabel(item, progresso),
                    { if (serie) tocarPerguntando { actions.play(item) } else actions.play(item) },
                    Modifier.focusRequester(foco), principal = true,
                )
                if (item.kind != Kind.LIVE) {
                    // Passes info?.trailerYoutube, which is null while metadata is missing,
                    // together with the raw name and year.
                    BotaoTv("Trailer", { actions.abrirTrailer(info?.trailerYoutube, item.name, info?.year ?: item.year) })
                }
                // Evaluated on each recomposition. The Library.version read at the top is what
                // makes this label and the selected state follow a toggle.
                val fav = Library.isFavorite(item)
                BotaoTv(if (fav) "Na minha lista" else "Minha lista", { Library.toggleFavorite(item) }, selected = fav)
                if (progresso != null) BotaoTv("Remover progresso", { Library.removerProgresso(item) })
                if (serie) {
                    val segue = Library.acompanhaSerie(item)
                    BotaoTv(if (segue) "Acompanhando" else "Acompanhar", { Library.alternarAvisoSerie(item) }, selected = segue)
                    // Selected state mirrors the saved skip choice. Shown only when some episode
                    // is marked as filler.
                    if (temFillers) BotaoTv("Pular fillers", { Library.alternarPularFillers(item) }, selected = Library.pularFillers(item))
                    // The Reels button appears only for series that ehSerieVertical accepts
                    // against the catalog.
                    if (ehSerieVertical(item, catalog)) BotaoTv("Reels", { actions.playReels(item) })
                }
            }
            if (serie) {
                // Three states: null means still loading, empty means failure or no episodes, and
                // anything else shows season tabs plus the episode row.
                when {
                    episodes == null -> Text("Carregando episódios…", style = MaterialTheme.typography.bodyLarge, color = apagado)
                    eps.isEmpty() -> Text("Nenhum episódio encontrado.", style = MaterialTheme.typography.bodyLarge, color = apagado)
                    else -> {
                        // Season names from metadata, empty when missing. They go to each tab
                        // together with the season numbers and seasonState.
                        val nomes = info?.temporadas.orEmpty()
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each tab is keyed by its season number, so tabs keep their identity
                            // across recompositions.
                            items(
                                seasons.size,
                                key = SeasonsTvItemsKey({ it }, seasons),
                                contentType = SeasonsTvItemsContentType(SeasonsTvItemsDefaultContentType, seasons),
                            ) { i -> SeasonsTvItemContent(seasons, item, seasons, nomes, seasonState)(this, i) }
                        }
                        // Um episódio repetido na lista (mesma temporada, número e URL) aparece uma vez só.
                        val daTemporada = eps.filter { it.season == seasonState.intValue }.distinctBy { chaveEpisodio(it) }
                        // The episodes come from daTemporada, filtered by seasonState.intValue, so
                        // the row follows whichever season that state holds. Keys are
                        // chaveEpisodio strings, which are unique after distinctBy.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Each episode card receives the saved progress, the full eps list,
                            // and tocarPerguntando, so playing a single episode can also raise the
                            // fillers question.
                            items(
                                daTemporada.size,
                                key = SeasonsEpisodeItemsKey(::chaveEpisodio, daTemporada),
                                contentType = SeasonsEpisodeItemsContentType(SeasonsEpisodeItemsDefaultContentType, daTemporada),
                            ) { i -> SeasonsEpisodeItemContent(daTemporada, progresso, item, tocarPerguntando, actions, eps)(this, i) }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while a play action is pending. Dismissing it drops the action
    // without playing and without saving a choice. responder saves the choice for this series,
    // closes the dialog, then runs the stored action with the answer.
    pergunta?.let { tocar ->
        val responder = { pular: Boolean ->
            Library.definirPularFillers(item, pular)
            pergunta = null
            tocar(pular)
        }
        // Focus target for the skip button, requested once when the dialog content first composes.
        val focoPergunta = remember { FocusRequester() }
        // usePlatformDefaultWidth = false lets the column's fixed 560 dp width apply instead of
        // the platform dialog width.
        Dialog(onDismissRequest = { pergunta = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            LaunchedEffect(Unit) { requestInitialFocus(focoPergunta) }
            Column(
                Modifier.width(560.dp).background(sofa, RoundedCornerShape(22.dp))
                    .border(1.dp, borda, RoundedCornerShape(22.dp)).padding(horizontal = 40.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Pular os fillers?", style = MaterialTheme.typography.headlineMedium, color = abajur)
                Text(
                    "Esta série tem episódios filler, que não fazem parte da história principal. A escolha vale para esta série e pode ser trocada em \"Pular fillers\".",
                    style = MaterialTheme.typography.bodyLarge, color = apagado,
                )
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Focus lands here first, so pressing OK right away chooses to skip fillers.
                    BotaoTv("Pular fillers", { responder(true) }, Modifier.focusRequester(focoPergunta), true)
                    BotaoTv("Assistir todos", { responder(false) })
                }
            }
        }
    }
}

/**
 * Joins season, number and URL with colons: season 1 episode 3 gives "1:3:" followed by the URL.
 * It serves both for removing repeats and as the key of the episode row.
 */
private fun chaveEpisodio(ep: Episode): String = "${ep.season}:${ep.number}:${ep.url}"
