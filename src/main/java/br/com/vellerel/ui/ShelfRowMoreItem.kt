package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.vellerel.data.Kind

internal class ShelfRowMoreItem(private val shelf: Shelf, private val actions: Actions) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Throws if shelf.all is empty, since first() has no default. A live first item switches
        // the tile to channel width.
        val mais = shelf.all.first().kind == Kind.LIVE
        // Browsing gets the whole shelf list, not only the visible items.
        val action = remember(actions, shelf) {{ actions.browse(shelf.title, shelf.all) }}
        MediaCard(
            "Ver todos os ${shelf.all.size}",
            null,
            mais,
            action,
            width = if (mais) LARGURA_CANAL else LARGURA_CAPA
        )
    }
}
