/*
 * Builds the home screen: a top bar with tabs, search, notices, profile and logout, then an
 * account line, then a body showing search results, the live tab or shelves of cards. Navigation
 * state lives in HomeState. Tab, query, hero and the restore key are read and written here, and
 * changing tab clears the query and resets row restore before switching. Shelves come from
 * fileirasDa and are recomputed when the tab, catalog or Library.version changes. Each shelf shows
 * at most POR_FILEIRA cards but keeps its full list. After a tab change, the current tab pill
 * takes focus if nothing inside the screen holds it.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

import br.com.vellerel.data.Catalog
import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.Library
import br.com.vellerel.data.Metadata
import br.com.vellerel.data.Section
import br.com.vellerel.data.limparTituloObra
import br.com.vellerel.data.norm
import br.com.vellerel.data.seriesVerticais

/** Quantos cards cada fileira mostra antes do "Ver todos". */
private const val POR_FILEIRA = 20

/**
 * temFoco tracks whether any descendant of the root column holds focus, fed by onFocusChanged on
 * that column. vm is taken from actions for the bar buttons.
 */
@Composable
fun HomeScreen(catalog: Catalog, home: HomeState, actions: Actions, onLogout: () -> Unit) {
    val vm = actions.vm
    val focoAba = remember { FocusRequester() }
    var temFoco by remember { mutableStateOf(false) }
    // Sem card para receber o foco (aba vazia, volta de outra tela), o foco vai para a aba atual.
    LaunchedEffect(home.tab) {
        // Waits three frames so the new tab's content can compose and claim focus itself. Only
        // then, and only if nothing inside holds focus, does it ask the tab pill. runCatching
        // absorbs the exception requestFocus throws when the requester is not attached.
        repeat(3) { withFrameNanos { } }
        if (!temFoco) runCatching { focoAba.requestFocus() }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(noite)
            .background(Brush.radialGradient(listOf(ambar.copy(alpha = 0.07f), Color.Transparent), radius = 1400f))
            .onFocusChanged { temFoco = it.hasFocus },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 32.dp, end = 32.dp, top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconeMarca(28.dp)
            Spacer(Modifier.width(6.dp))
            // Only the selected tab carries focoAba, so the fallback focus lands on the current
            // tab.
            for (tab in HomeTab.entries) {
                Aba(tab, home.tab == tab, if (home.tab == tab) Modifier.focusRequester(focoAba) else Modifier) {
                    // Trocar de aba não devolve o foco a um card antigo.
                    ShelfRowRestoreReset(home)()
                    // Clearing the query matters because a non-blank query shows search results in
                    // place of any tab.
                    home.query = ""
                    home.tab = tab
                }
            }
            Spacer(Modifier.weight(1f))
            CampoBusca(home.query, { home.query = it })
            // Recomputed only when Library.version or the catalog changes. The dot shows if any
            // entry from novidades reports temNovo.
            val temNovidade = remember(Library.version, catalog) { Library.novidades(catalog).any { it.temNovo } }
            BotaoBarra("Avisos", marca = temNovidade) { vm.mostrarPainelAvisos = true }
            BotaoBarra(vm.perfilAtual?.nome ?: "Perfil") { vm.mostrarSeletorPerfil = true }
            BotaoBarra("Sair", onClick = onLogout)
        }
        // Aligned to the end of the column. It draws nothing when the catalog has no account or no
        // account field is set.
        LinhaConta(catalog, Modifier.padding(horizontal = 32.dp, vertical = 4.dp).align(Alignment.End))
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Search takes precedence over the tab, so typing while on any tab, even Ao vivo,
            // replaces that tab's body.
            when {
                home.query.isNotBlank() -> Busca(catalog, home.query, actions)
                home.tab == HomeTab.LIVE -> LiveTab(catalog, home, actions)
                else -> AbaDeFileiras(catalog, home, actions)
            }
        }
    }
}

/** Aba da barra de cima, com o rótulo de NavBarTabLabel. */
@Composable
private fun Aba(tab: HomeTab, selecionada: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // focado comes from the focus callback of clicavelTv. It overrides the selected state for
    // background, border color and border width.
    var focado by remember { mutableStateOf(false) }
    val forma = RoundedCornerShape(50)
    Row(
        modifier
            .clicavelTv(true, { focado = it }, onClick)
            .background(if (focado) abajur else if (selecionada) sofaClaro else Color.Transparent, forma)
            .border(if (focado) 2.dp else 1.dp, if (focado) ambar else if (selecionada) verde else Color.Transparent, forma),
    ) {
        // The content color reaches NavBarTabLabel through LocalContentColor rather than as an
        // argument. The dark text pairs with the light background of the focused pill.
        CompositionLocalProvider(LocalContentColor provides if (focado) noite else if (selecionada) abajur else apagado) {
            NavBarTabLabel(tab)(this)
        }
    }
}

/** Botão compacto da barra de cima; [marca] põe o ponto âmbar de novidade. */
@Composable
internal fun BotaoBarra(texto: String, marca: Boolean = false, selecionado: Boolean = false, onClick: () -> Unit) {
    // Same focus-first rule as Aba, except that an unfocused, unselected button gets the sofa fill
    // and the borda outline instead of being transparent.
    var focado by remember { mutableStateOf(false) }
    val forma = RoundedCornerShape(50)
    Row(
        Modifier
            .clicavelTv(true, { focado = it }, onClick)
            .background(if (focado) abajur else if (selecionado) sofaClaro else sofa, forma)
            .border(if (focado) 2.dp else 1.dp, if (focado) ambar else if (selecionado) verde else borda, forma)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(texto, color = if (focado) noite else abajur, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (marca) Box(Modifier.size(8.dp).background(ambar, CircleShape))
    }
}

/**
 * Shows "Buscar" as a placeholder only while the value is empty. The text field is drawn in the
 * same box on top of it, and every edit is reported through aoMudar.
 */
@Composable
private fun CampoBusca(valor: String, aoMudar: (String) -> Unit) {
    var focado by remember { mutableStateOf(false) }
    val forma = RoundedCornerShape(50)
    // Captured here for the key handler, which moves focus itself instead of letting the field use
    // the arrow keys.
    val foco = LocalFocusManager.current
    Box(
        Modifier
            .width(118.dp)
            .background(if (focado) noite else sofa, forma)
            .border(if (focado) 2.dp else 1.dp, if (focado) ambar else borda, forma)
            .padding(horizontal = 11.dp, vertical = 7.dp),
    ) {
        if (valor.isEmpty()) Text("Buscar", color = apagado, style = MaterialTheme.typography.labelMedium)
        BasicTextField(
            valor,
            aoMudar,
            Modifier
                .fillMaxWidth()
                .onFocusChanged { focado = it.isFocused }
                // As setas do controle saem do campo (o cursor não anda pelo texto).
                .onPreviewKeyEvent {
                    val direcao = when (it.key) {
                        Key.DirectionDown -> FocusDirection.Down
                        Key.DirectionLeft -> FocusDirection.Left
                        Key.DirectionRight -> FocusDirection.Right
                        Key.DirectionUp -> FocusDirection.Up
                        else -> null
                    }
                    // Focus moves only on KeyDown, but the handler returns true for both the down
                    // and up events of every arrow key, so the field sees neither. Any other key
                    // returns false and reaches the field normally.
                    if (direcao != null && it.type == KeyEventType.KeyDown) foco.moveFocus(direcao)
                    direcao != null
                },
            textStyle = MaterialTheme.typography.labelMedium.copy(color = abajur),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
            cursorBrush = SolidColor(ambar),
        )
    }
}

/** Situação da conta do painel (só leitura). */
@Composable
private fun LinhaConta(catalog: Catalog, modifier: Modifier) {
    // Returns without drawing anything when catalog.account is null.
    val a = catalog.account ?: return
    // Each null field drops out. Status "Active", one connection and trial set give "Conta: Active
    // ·  1 tela  ·  teste". expiresAt goes into Date, so it is read as milliseconds, and it is
    // formatted dd/MM/yyyy in the device locale.
    val partes = listOfNotNull(
        a.status?.let { "Conta: $it" },
        a.expiresAt?.let { "vence em " + SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it)) },
        a.maxConnections?.let { if (it == 1) "1 tela" else "$it telas" },
        "teste".takeIf { a.trial },
    )
    if (partes.isNotEmpty()) Text(partes.joinToString("  ·  "), modifier, color = apagado, style = MaterialTheme.typography.labelMedium)
}

/**
 * Makes one shelf per category, following the section's category order. Categories without items
 * are skipped, and items whose categoryId matches no category never appear. With 35 items in a
 * category, the shelf gets 20 cards and a full list of 35.
 */
private fun Section.porCategoria(): List<Shelf> {
    val grupos = items.groupBy { it.categoryId }
    return categories.mapNotNull { c ->
        grupos[c.id]?.takeIf { it.isNotEmpty() }?.let { l -> Shelf(c.name, l.take(POR_FILEIRA).map { Entry.Plain(it) }, l) }
    }
}

/**
 * Builds a shelf from any list, capped the same way. contar goes to Shelf as its fourth argument
 * and defaults to true.
 */
private fun fileira(titulo: String, itens: List<Item>, contar: Boolean = true) =
    Shelf(titulo, itens.take(POR_FILEIRA).map { Entry.Plain(it) }, itens, contar)

/** As fileiras de cada aba (menos Ao vivo); releitas quando a biblioteca muda. */
private fun fileirasDa(tab: HomeTab, catalog: Catalog): List<Shelf> {
    // History is read once and used twice: its first POR_FILEIRA entries become resume cards,
    // while the whole history maps to plain items for the full list. Its fourth argument is false,
    // the slot fileira fills with contar.
    val historico = Library.history()
    val continuar = Shelf("Continuar assistindo", historico.take(POR_FILEIRA).map { Entry.Resume(it) }, historico.map { it.item }, false)
    val minha = fileira("Minha lista", Library.favorites())
    // Home chains continue watching, favorites, recommendations and the Reels shelf, then movie
    // and series categories. The Reels shelf has no preview entries, only the full list from
    // seriesVerticais. The final filter drops any shelf whose full list is empty, so a tab can end
    // up with no shelves at all.
    return when (tab) {
        // As séries verticais vêm depois das fileiras pessoais, antes das categorias.
        HomeTab.HOME -> listOf(continuar, minha, fileira("Recomendados", Library.recomendados(catalog)), Shelf(REELS, emptyList(), seriesVerticais(catalog))) +
            catalog.movies.porCategoria() + catalog.series.porCategoria()
        HomeTab.MOVIES -> catalog.movies.porCategoria()
        HomeTab.SERIES -> catalog.series.porCategoria()
        // Mine puts favorites before history, the reverse of Home.
        HomeTab.MINE -> listOf(minha, continuar)
        // HomeScreen routes LIVE to LiveTab, but this when has no else branch, so the entry must
        // still be mapped.
        HomeTab.LIVE -> catalog.live.porCategoria()
    }.filter { it.all.isNotEmpty() }
}

@Composable
private fun AbaDeFileiras(catalog: Catalog, home: HomeState, actions: Actions) {
    val tab = home.tab
    // Library.version is read here during composition and used as a key, so changes to favorites
    // or history rebuild the shelves.
    val shelves = remember(tab, catalog, Library.version) { fileirasDa(tab, catalog) }
    // O destaque guardado só vale para a aba de onde ele veio.
    val focused = remember(tab) { mutableStateOf(home.hero?.takeIf { h -> shelves.any { s -> s.all.any { it.key == h.key } } }) }
    // Writes the focused item back after every successful composition, so HomeState still has it
    // when this screen is left and entered again.
    SideEffect { home.hero = focused.value }
    Column(Modifier.fillMaxSize()) {
        // The argument is null only when there are no shelves, and then Destaque draws an empty
        // block of fixed height.
        Destaque(focused.value ?: shelves.firstOrNull()?.all?.firstOrNull(), actions)
        if (shelves.isEmpty()) {
            Text(
                if (tab == HomeTab.MINE) "Sua lista está vazia. Marque favoritos nos detalhes de um filme, série ou canal."
                else "Nada por aqui nesta lista.",
                Modifier.padding(horizontal = lembrarModoDispositivo().margemHorizontal, vertical = 24.dp),
                color = apagado,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // Shelves receives the same focused state the hero reads, plus the list state
            // HomeState keeps for this tab.
            Shelves(shelves, home, actions, focused, home.listState(tab), Modifier.weight(1f))
        }
    }
}

/**
 * Title of the Reels shelf. Also used as its row-state key and as the prefix of its card restore
 * keys.
 */
internal const val REELS = "Reels: séries verticais"

/** Fileira das séries verticais: OK abre direto no modo Reels. */
@Composable
internal fun FileiraReels(shelf: Shelf, index: Int, state: HomeState, actions: Actions, onFocus: (Item) -> Unit) {
    // Draws every series in shelf.all rather than a capped preview, since fileirasDa gives this
    // shelf an empty preview list.
    val series = shelf.all
    val margem = lembrarModoDispositivo().margemHorizontal
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(REELS, Modifier.padding(horizontal = margem), color = abajur, style = MaterialTheme.typography.titleLarge)
        androidx.compose.foundation.lazy.LazyRow(
            state = state.rowState(REELS),
            contentPadding = PaddingValues(horizontal = margem, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(series.size) { i ->
                val s = series[i]
                // The restore key is REELS, a bar and the item key, so it is unique within this
                // row.
                val chave = REELS + "|" + s.key
                MediaCard(
                    limparTituloObra(s.name), s.logo,
                    onClick = { state.restoreKey = chave; onFocus(s); actions.playReels(s) },
                    modifier = Modifier.autoFocus(state.restoreKey == chave || (state.restoreKey == "first" && index == 0 && i == 0)) {
                        state.restoreKey = null
                    },
                    width = LARGURA_CAPA,
                    meta = "Reels",
                    onFocus = { onFocus(s) },
                )
            }
            item(key = "mais") { ShelfRowMoreItem(shelf, actions, state)(this) }
        }
    }
}

/** Destaque do item focado, com os metadados (Metadata.enriched) buscados em segundo plano. */
@Composable
private fun Destaque(item: Item?, actions: Actions) {
    val margem = lembrarModoDispositivo().margemHorizontal
    // Keyed on the item key, so moving focus cancels a pending wait. Only an item that stays
    // focused for 400 ms, is not a channel and has no cached metadata triggers movieInfo, so fast
    // scrolling does not fetch once per card.
    LaunchedEffect(item?.key) {
        if (item != null && item.kind != Kind.LIVE && Metadata.get(item) == null) {
            delay(400)
            actions.vm.movieInfo(item)
        }
    }
    // Reading Metadata.version makes a finished fetch recompute destaque through the remember key
    // below.
    val versao = Metadata.version
    val destaque = remember(item, versao) { Metadata.enriched(item) }
    Column(
        Modifier.fillMaxWidth().height(150.dp).padding(horizontal = margem, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null item, or one that enriched turns into null, leaves the fixed-height column empty,
        // so the shelves below keep their place.
        if (destaque == null) return@Column
        Text(
            limparTituloObra(destaque.name), color = abajur, style = MaterialTheme.typography.displaySmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        val tipo = when (destaque.kind) { Kind.LIVE -> "Canal"; Kind.MOVIE -> "Filme"; Kind.SERIES -> "Série" }
        // The kind label always comes first. Year, genre and a non-blank rating follow when
        // present, joined with spaced dots.
        Text(
            listOfNotNull(tipo, destaque.year, destaque.genre, destaque.rating?.takeIf { r -> r.isNotBlank() }?.let { r -> "★ $r" })
                .joinToString("  ·  "),
            color = ambar, style = MaterialTheme.typography.titleSmall, maxLines = 1,
        )
        if (!destaque.plot.isNullOrBlank()) {
            Text(
                destaque.plot, Modifier.fillMaxWidth(0.62f), color = apagado, style = MaterialTheme.typography.bodyMedium,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Resultado da busca no catálogo inteiro (canais, filmes e séries). */
@Composable
private fun Busca(catalog: Catalog, query: String, actions: Actions) {
    val margem = lembrarModoDispositivo().margemHorizontal
    // Matches norm of the query as a substring of norm of each name, over channels, then movies,
    // then series, and keeps the first 200 hits. A query matching 150 channels leaves room for
    // only 50 movies or series.
    val achados = remember(catalog, query) {
        val q = norm(query)
        (catalog.live.items + catalog.movies.items + catalog.series.items)
            .filter { norm(it.name).contains(q) }
            .take(200)
    }
    if (achados.isEmpty()) {
        Text("Nada encontrado para \"$query\".", Modifier.padding(horizontal = margem, vertical = 24.dp), color = apagado, style = MaterialTheme.typography.bodyLarge)
        return
    }
    // The cell content is built once per result list and actions, then called for each index.
    val celula = remember(achados, actions) { ItemGridItemContent(achados, actions, achados) }
    LazyVerticalGrid(
        GridCells.Adaptive(LARGURA_CAPA),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = margem, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Keys combine item key and index, so an item that appears twice still gets two distinct
        // keys.
        items(achados.size, key = { achados[it].key + "|" + it }) { celula(this, it) }
    }
}
