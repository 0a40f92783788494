/*
 * Renders one card of a shelf's horizontal row from the card's index in that row. It builds a
 * focus key from the shelf title and item key. It then checks that key against
 * HomeState.restoreKey to decide whether this card takes focus. Title, logo, width, resume
 * progress and episode text go to MediaCard with click and focus handlers.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import br.com.vellerel.data.Item
import br.com.vellerel.data.Kind
import br.com.vellerel.data.limparTituloObra

/** Corpo do `items` da LazyRow de uma fileira. */
internal class ShelfRowItemLambda(
    private val items: List<Entry>,
    private val shelf: Shelf,
    private val state: HomeState,
    private val index: Int,
    private val onFocus: (Item) -> Unit,
    private val actions: Actions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        val item = entry.item
        // Shelf title and item key are joined with "|", so shelf "Filmes" and key "42" give
        // "Filmes|42".
        val chave = shelf.title + "|" + item.key
        // Foco salvo da fileira, ou o primeiro card da primeira fileira.
        val focar = state.restoreKey == chave || (state.restoreKey == "first" && index == 0 && i == 0)
        val resume = entry as? Entry.Resume
        val ehAoVivo = item.kind == Kind.LIVE
        val titulo = limparTituloObra(item.name)
        val episodeInfo =
            resume?.h?.ep?.let {
                "Temporada ${it.season}, episódio ${it.number}"
            }
        val logo = item.logo
        val largura = if (ehAoVivo) LARGURA_CANAL else LARGURA_CAPA
        // Non-resume entries, or resume entries without history, show zero progress.
        val progress = resume?.h?.fraction ?: 0f
        // The callback clears restoreKey, so later recompositions do not pull focus back.
        val modifier = Modifier.autoFocus(focar) { state.restoreKey = null }
        MediaCard(
            titulo,
            logo,
            ehAoVivo,
            ShelfRowItemClick(state, chave, onFocus, item, resume, actions, shelf),
            modifier,
            largura,
            ehAoVivo,
            progress,
            episodeInfo,
            onFocus = ShelfRowItemFocus(onFocus, item),
        )
    }
}
