package br.com.vellerel.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.limparTituloObra

// Celula da grade: card da obra; o clique seleciona o item dentro da lista.
internal class ItemGridItemContent(
    private val items: List<Item>,
    private val actions: Actions,
    private val inlinedItems: List<Item>,
) {
    /**
     * Live items get both the live flag and the live badge; no subtitle is passed.
     */
    @Composable operator fun invoke(p1: LazyGridItemScope, p2: Int) {
        val item = items[p2]
        val s: String = limparTituloObra(item.name)
        val s2: String? = item.logo
        val kind: Kind = item.kind
        val flag: Boolean = kind == Kind.LIVE
        val kind2: Kind = item.kind
        val flag2: Boolean = kind2 == Kind.LIVE
        val str3: String? = null
        val item2: Item = item
        // Selection passes the inlined list, not necessarily the grid's list, as context.
        MediaCard(s, s2, flag, { actions.select(item2, inlinedItems) }, subtitle = str3, showLiveBadge = flag2)
    }
}
