package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.vellerel.data.Kind

internal class ShelfRowMoreItem(private val shelf: Shelf, private val actions: Actions, private val state: HomeState? = null) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Throws if shelf.all is empty, since first() has no default. A live first item switches
        // the tile to channel width.
        val ehAoVivo = shelf.all.first().kind == Kind.LIVE
        // Browsing gets the whole shelf list, not only the visible items.
        // The key is saved before browsing, so focus comes back to this tile.
        val chave = shelf.title + "|*"
        val action = remember(actions, shelf) {{ state?.restoreKey = chave; actions.browse(shelf.title, shelf.all) }}
        MediaCard(
            "Ver todos os ${shelf.all.size}",
            null,
            ehAoVivo,
            action,
            Modifier.autoFocus(state != null && state.restoreKey == chave) { state?.restoreKey = null },
            width = if (ehAoVivo) LARGURA_CANAL else LARGURA_CAPA
        )
    }
}
