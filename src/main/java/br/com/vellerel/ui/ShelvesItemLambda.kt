/*
 * Renders the shelf at a column index as a ShelfRow. Its index is passed along so that only shelf
 * 0 can take the initial "first" focus.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import br.com.vellerel.data.Item

/** Corpo do `items` da LazyColumn. */
internal class ShelvesItemLambda(
    private val items: List<Shelf>,
    private val state: HomeState,
    private val actions: Actions,
    private val focused: MutableState<Item?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val shelf = items[index]
        ShelfRow(shelf, index, state, actions, ShelvesFocusLambda(focused))
    }
}
