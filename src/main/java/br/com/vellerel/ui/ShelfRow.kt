package br.com.vellerel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import br.com.vellerel.data.Item

/** Uma fileira: título (com a contagem) e os cards, terminando em "Ver todos". */
@Composable
fun ShelfRow(shelf: Shelf, index: Int, state: HomeState, actions: Actions, onFocus: (Item) -> Unit) {
    // The early return skips the title and card row below; the reels layout draws the whole shelf.
    if (shelf.title == REELS) return FileiraReels(shelf, index, state, actions, onFocus)
    // The same margin pads the title and the row's content, so the first card lines up with the
    // title text.
    val margem = lembrarModoDispositivo().margemHorizontal
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (shelf.showCount) "${shelf.title}  ·  ${shelf.all.size}" else shelf.title,
            modifier = Modifier.padding(horizontal = margem),
            color = abajur,
            style = MaterialTheme.typography.titleLarge,
        )
        val entries = shelf.entries
        // The item lambda is rebuilt only when one of these inputs changes, so LazyRow gets the
        // same content lambda across recompositions.
        val corpo = remember(entries, shelf, state, index, onFocus, actions) {
            ShelfRowItemLambda(entries, shelf, state, index, onFocus, actions)
        }
        // The scroll state is looked up by title, so two shelves with the same title would share
        // one position.
        LazyRow(
            state = state.rowState(shelf.title),
            contentPadding = PaddingValues(horizontal = margem, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Card keys take the form "index|item key", and every one contains "|". So none can
            // clash with the fixed key "mais" of the trailing tile.
            items(
                entries.size,
                key = ShelfRowKeyLambda({ i, e -> "$i|${e.item.key}" }, entries),
                contentType = ShelfRowContentTypeLambda(entries),
            ) { corpo(this, it) }
            if (shelf.all.isNotEmpty()) item(key = "mais") { ShelfRowMoreItem(shelf, actions, state)(this) }
        }
    }
}

/** Coluna de fileiras; o card focado vai para [focused] (o destaque). */
@Composable
internal fun Shelves(
    shelves: List<Shelf>,
    state: HomeState,
    actions: Actions,
    focused: MutableState<Item?>,
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // The caller owns listState, so the column's scroll position is kept by the caller rather than
    // here.
    LazyColumn(
        modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(top = 8.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Keys join index and title, for example "0|Minha lista". Shelves that share a title still
        // get distinct keys.
        items(
            shelves.size,
            key = ShelvesKeyLambda({ i, s -> "$i|${s.title}" }, shelves),
            contentType = ShelvesContentTypeLambda(shelves),
        ) { ShelvesItemLambda(shelves, state, actions, focused)(this, it) }
    }
}
