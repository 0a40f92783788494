package br.com.vellerel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import kotlinx.coroutines.flow.first

/** "Ver todos": o título da fileira e a grade com a lista inteira. */
@Composable
fun BrowseScreen(title: String, items: List<Item>, actions: Actions, onBack: () -> Unit) {
    // A chave da grade é a do item: um item repetido na lista aparece uma vez só.
    val lista = remember(items) { items.distinctBy { it.key } }
    BackHandler(onBack = onBack)
    val info = lembrarModoDispositivo()
    val foco = remember { FocusRequester() }
    // O foco entra na primeira célula da grade.
    val grade = rememberLazyGridState()
    LaunchedEffect(title, lista) {
        // A primeira célula só existe depois da primeira medida da grade: espera ela aparecer e foca.
        snapshotFlow { grade.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
        requestInitialFocus(foco)
    }
    // Canais usam os cards largos; obras, a capa vertical.
    val largura = if (lista.isNotEmpty() && lista.all { it.kind == Kind.LIVE }) LARGURA_CANAL else LARGURA_CAPA
    Column(
        Modifier.fillMaxSize().background(noite).padding(top = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            Modifier.padding(horizontal = info.margemHorizontal),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(title, style = MaterialTheme.typography.headlineLarge, color = abajur)
            Text(
                if (lista.size == 1) "1 título" else "${lista.size} títulos",
                style = MaterialTheme.typography.bodyLarge, color = apagado,
            )
        }
        if (lista.isEmpty()) {
            Text(
                "Nada por aqui ainda.", style = MaterialTheme.typography.bodyLarge, color = apagado,
                modifier = Modifier.padding(horizontal = info.margemHorizontal),
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(largura),
            modifier = Modifier.fillMaxSize(),
            state = grade,
            contentPadding = PaddingValues(start = info.margemHorizontal, end = info.margemHorizontal, bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            items(
                lista.size,
                key = ItemGridKeyLambda({ (it as Item).key }, lista),
                span = ItemGridSpanLambda({ _, _ -> GridItemSpan(1) }, lista),
                contentType = ItemGridContentTypeLambda(ItemGridDefaultContentType, lista),
            ) { i ->
                val celula = this
                Box(if (i == 0) Modifier.focusRequester(foco) else Modifier) { ItemGridItemContent(lista, actions, lista)(celula, i) }
            }
        }
    }
}
