/*
 * Builds the live TV tab: a category column on the left and, on the right, either a programme
 * guide timeline or a channel grid, each topped by a preview of one channel. Category and mode are
 * stored in HomeState as liveCategory and liveMode. A producer refreshes the current time every 30
 * seconds, and both views read it for progress and now/next. The guide keeps its own cursor state
 * (selected row, first visible row, window start, cursor time) and shares it with
 * TimelineKeyHandler and ProgrammeBlockContent. Reads of Epg.version and Library.version make
 * guide blocks and favorite stars recompute.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

import br.com.vellerel.data.Catalog
import br.com.vellerel.data.Epg
import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.Library
import br.com.vellerel.data.Programme

/** Largura visível da grade (2 h). */
internal const val JANELA = 7_200_000L
/**
 * Number of channel rows the guide draws at once: rows from topRow to topRow + LINHAS, capped at
 * the channel count.
 */
internal const val LINHAS = 6

/** Aba Ao vivo: categorias à esquerda; guia (linha do tempo) ou grade de canais à direita. */
@Composable
internal fun LiveTab(catalog: Catalog, home: HomeState, actions: Actions) {
    val margem = lembrarModoDispositivo().margemHorizontal
    // Each live favorite is replaced by the catalog channel with the same key when one exists.
    // Favorites with no match stay as stored.
    val favs = remember(catalog, Library.version) {
        val porChave = catalog.live.items.associateBy { it.key }
        Library.favorites().filter { it.kind == Kind.LIVE }.map { porChave[it.key] ?: it }
    }
    // The order is fixed: all channels under id "*", favorites under id "fav" only when non-empty,
    // then each catalog category that has channels. Empty categories are left out.
    val cats = remember(catalog, favs) {
        val grupos = catalog.live.items.groupBy { it.categoryId }
        buildList {
            add(LiveCategory("*", "Todos os canais", catalog.live.items))
            if (favs.isNotEmpty()) add(LiveCategory("fav", "Favoritos", favs))
            for (c in catalog.live.categories) grupos[c.id]?.let { add(LiveCategory(c.id, c.name, it)) }
        }
    }
    // An unknown liveCategory falls back to the first entry, all channels. cats is never empty
    // because that entry is always added.
    val current = cats.firstOrNull { it.id == home.liveCategory } ?: cats.first()
    val catFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    // Time source for both views, updated every 30 000 ms. The loop stops when the tab leaves
    // composition.
    val now = produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    Row(Modifier.fillMaxSize().padding(start = margem, end = margem, top = 4.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        LazyColumn(Modifier.width(200.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
            items(cats.size, key = { cats[it].id }) { i ->
                val cat = cats[i]
                val sel = cat.id == current.id
                // Da lista, a direita entra direto na linha do tempo do guia.
                val m = if (home.liveMode == "guide") Modifier.focusProperties { right = guideFocus } else Modifier
                // Only the selected row carries catFocus, and the guide receives that same
                // requester.
                LinhaCategoria(cat, sel, if (sel) m.focusRequester(catFocus) else m) { home.liveCategory = cat.id }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BotaoBarra("Guia", selecionado = home.liveMode == "guide") { home.liveMode = "guide" }
                BotaoBarra("Grade", selecionado = home.liveMode == "grid") { home.liveMode = "grid" }
                Spacer(Modifier.width(8.dp))
                // Status text appears only when the guide is not OK. Both views can still be
                // chosen in every status.
                val aviso = when (Epg.status) {
                    Epg.Status.NONE -> "Esta lista não tem guia de programação."
                    Epg.Status.LOADING -> "Carregando o guia de programação…"
                    Epg.Status.EMPTY -> "O guia não trouxe programas para estes canais."
                    Epg.Status.OK -> null
                }
                if (aviso != null) Text(aviso, color = apagado, style = MaterialTheme.typography.labelMedium, maxLines = 1)
            }
            // An empty category shows a message instead of either view, so neither view reads the
            // first or last channel of an empty list.
            if (current.items.isEmpty()) {
                Text("Nenhum canal nesta categoria.", color = apagado, style = MaterialTheme.typography.bodyLarge)
            } else if (home.liveMode == "grid") {
                GradeCanais(current, actions, now)
            } else {
                Guia(current, actions, now, catFocus, guideFocus)
            }
        }
    }
}

@Composable
private fun LinhaCategoria(cat: LiveCategory, selecionada: Boolean, modifier: Modifier, aoEscolher: () -> Unit) {
    var focado by remember { mutableStateOf(false) }
    val forma = RoundedCornerShape(10.dp)
    Row(
        modifier
            .clicavelTv(true, { focado = it; if (it) aoEscolher() }, aoEscolher)
            .fillMaxWidth()
            .background(if (focado) abajur else if (selecionada) sofaClaro else Color.Transparent, forma)
            .border(if (focado) 2.dp else 1.dp, if (focado) ambar else if (selecionada) borda else Color.Transparent, forma)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val cor = if (focado) noite else if (selecionada) abajur else apagado
        Text(cat.name, Modifier.weight(1f), color = cor, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${cat.items.size}", color = cor, style = MaterialTheme.typography.labelSmall)
    }
}

/** Prévia do canal: o bloco escolhido (Epg.blockAt) e o que passa agora / a seguir (Epg.nowNext). */
@Composable
private fun Previa(ch: Item, bloco: Programme?, now: Long, actions: Actions) {
    // Now/next is recomputed when the channel, the EPG version or the ticking time changes.
    val agora = remember(ch, Epg.version, now) { Epg.nowNext(ch, now) }
    val forma = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().height(104.dp).background(sofa, forma).border(1.dp, borda, forma).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.width(140.dp)) { MediaCardEstatico(ch) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                listOfNotNull(actions.number(ch)?.toString(), ch.name).joinToString("  "),
                color = abajur, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The block under the guide cursor takes precedence. The grid passes null, so it shows
            // what is on now.
            val p = bloco ?: agora?.now
            // A block flagged none counts as having no programme information.
            if (p != null && !p.none) {
                Text("${hhmm(p.start)} – ${hhmm(p.stop)}  ${p.title}", color = ambar, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (p.desc.isNotBlank()) Text(p.desc, color = apagado, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            } else {
                Text("Sem informação de programação", color = apagado, style = MaterialTheme.typography.labelLarge)
            }
            val seguinte = agora?.upcoming?.firstOrNull()
            // When the block shown is not the one on now, a line names what is on now. Otherwise
            // the first upcoming programme is shown, if there is one.
            if (agora?.now != null && p != agora.now) {
                Text("Agora: ${agora.now.title}", color = apagado, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else if (seguinte != null) {
                Text("A seguir: ${hhmm(seguinte.start)}  ${seguinte.title}", color = apagado, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The progress bar always refers to the programme on now, never to the cursor block.
            agora?.now?.let { ProgressLine(it.fraction(now)) }
        }
    }
}

/** Logo do canal sem foco (só a imagem do card). */
@Composable
private fun MediaCardEstatico(ch: Item) {
    val forma = RoundedCornerShape(10.dp)
    // The tile shows the initials from iniciaisDe on a flat background, with no image.
    Box(Modifier.fillMaxSize().background(sofaClaro, forma).border(1.dp, borda, forma), contentAlignment = Alignment.Center) {
        Text(iniciaisDe(ch.name), color = apagado, style = MaterialTheme.typography.headlineMedium)
    }
}

/** Guia: linhas de ProgrammeBlockContent; TimelineKeyHandler move o cursor com o controle. */
@Composable
private fun Guia(current: LiveCategory, actions: Actions, nowState: State<Long>, catFocus: FocusRequester, guideFocus: FocusRequester) {
    val items = current.items
    val now = nowState.value
    // Channel cursor and first visible row reset to 0 when the category changes. viewStart and
    // cursorTime are not keyed, so the time position carries over between categories.
    val chIndex: MutableIntState = remember(current.id) { mutableIntStateOf(0) }
    val topRow: MutableIntState = remember(current.id) { mutableIntStateOf(0) }
    // The window starts at floorHalf of the current time, while the cursor starts at the current
    // time itself.
    val viewStart: MutableLongState = remember { mutableLongStateOf(floorHalf(System.currentTimeMillis())) }
    val cursorTime: MutableLongState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val guideFocused: MutableState<Boolean> = remember { mutableStateOf(false) }
    val versao = Epg.version
    // The index is clamped: 7 in a 5-channel category picks index 4. items is not empty here
    // because LiveTab calls Guia only for categories with channels.
    val ch = items[chIndex.intValue.coerceIn(0, items.lastIndex)]
    // The block under the cursor on the selected channel. Recomputed when the channel, cursor time
    // or EPG version changes.
    val focusBlock = remember(ch, cursorTime.longValue, versao) { Epg.blockAt(ch, cursorTime.longValue) }
    val favSet = remember(Library.version) { Library.favorites().map { it.key }.toHashSet() }
    Previa(ch, focusBlock, now, actions)
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(22.dp)) {
            Spacer(Modifier.width(176.dp))
            BoxWithConstraints(Modifier.weight(1f)) {
                for (k in 0 until 4) {
                    // Four labels, 1 800 000 ms (30 minutes) apart, each offset by a quarter of
                    // the width. With the 2 h JANELA, each label sits at its own time: a start of
                    // 20:00 gives 20:00, 20:30, 21:00 and 21:30.
                    val t = viewStart.longValue + k * 1_800_000L
                    Text(hhmm(t), Modifier.offset(x = maxWidth * (k / 4f)), color = apagado, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The handler receives the channel list, the cursor block, this column scope, every
        // mutable cursor state and catFocus. Keys reach it only while the guide column or one of
        // its children holds focus.
        val handler = TimelineKeyHandler(items, focusBlock, this, ch, actions, chIndex, topRow, cursorTime, viewStart, catFocus)
        val forma = RoundedCornerShape(8.dp)
        // The whole guide is one focus target: guideFocus points here, and the border turns amber
        // while it or any child has focus.
        Column(
            Modifier
                .fillMaxWidth()
                .focusRequester(guideFocus)
                .onFocusChanged { guideFocused.value = it.hasFocus }
                .onKeyEvent(handler)
                .focusable()
                .border(if (guideFocused.value) 2.dp else 1.dp, if (guideFocused.value) ambar else Color.Transparent, forma)
                .padding(2.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val viewEnd = viewStart.longValue + JANELA
            // Draws at most LINHAS rows starting at topRow. topRow 3 with 7 channels draws rows 3
            // to 6.
            for (i in topRow.intValue until minOf(topRow.intValue + LINHAS, items.size)) {
                val c = items[i]
                // The remember inside the loop is keyed on the channel, the window start and the
                // EPG version. The blocks cover viewStart to viewEnd.
                val blocks = remember(c, viewStart.longValue, versao) { Epg.guideBlocks(c, viewStart.longValue, viewEnd) }
                val linha = i == chIndex.intValue
                Row(Modifier.fillMaxWidth().height(42.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        Modifier.width(170.dp).fillMaxHeight().background(if (linha) sofaClaro else sofa, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            listOfNotNull(actions.number(c)?.toString(), c.name).joinToString("  "),
                            Modifier.weight(1f), color = if (linha) abajur else apagado,
                            style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The star comes from the set of favorite keys, which is rebuilt only when
                        // Library.version changes.
                        if (c.key in favSet) Text("★", color = ambar, style = MaterialTheme.typography.labelMedium)
                    }
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                        // Each row's blocks receive the full cursor state and both focus objects,
                        // and lay out within the row width measured by BoxWithConstraints.
                        ProgrammeBlockContent(
                            blocks, viewEnd, linha, focusBlock, now, chIndex, i, actions, c, items,
                            cursorTime, viewStart, guideFocus, guideFocused,
                        )
                    }
                }
            }
        }
        Text(
            "OK assiste  ·  MENU marca favorito  ·  ◀ ▶ anda no tempo",
            Modifier.padding(top = 6.dp), color = apagado.copy(alpha = .7f), style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Grade de canais (ItemCellContent), com a prévia do canal focado. */
@Composable
private fun GradeCanais(current: LiveCategory, actions: Actions, nowState: State<Long>) {
    val items = current.items
    // The focused channel resets to null when the category changes, so the preview shows the first
    // channel until focusedChannel is set.
    val focusedChannel = remember(current.id) { mutableStateOf<Item?>(null) }
    val favSet = remember(Library.version) { Library.favorites().map { it.key }.toHashSet() }
    val versao = Epg.version
    // items.first() holds because LiveTab shows the grid only for categories with channels.
    val ch = focusedChannel.value ?: items.first()
    Previa(ch, null, nowState.value, actions)
    val celula = ItemCellContent(items, versao, favSet, actions, current, focusedChannel, nowState)
    LazyVerticalGrid(
        GridCells.Adaptive(LARGURA_CANAL),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys add the index, so a channel key repeated within a category still yields distinct
        // keys. Every cell spans one column and shares the content type "canal".
        items(
            items.size,
            key = { items[it].key + "|" + it },
            span = ItemSpanLambda({ _, _ -> GridItemSpan(1) }, items),
            contentType = ItemContentTypeLambda({ "canal" }, items),
        ) { celula(this, it) }
    }
}
