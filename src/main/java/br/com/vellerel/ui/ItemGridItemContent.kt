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
    private val selectionList: List<Item>,
) {
    /**
     * Live items get both the live flag and the live badge; no subtitle is passed.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val ehAoVivo = item.kind == Kind.LIVE
        // Selection passes the selection list, not necessarily the grid's list, as context.
        MediaCard(limparTituloObra(item.name), item.logo, ehAoVivo, { actions.select(item, selectionList) }, showLiveBadge = ehAoVivo)
    }
}
