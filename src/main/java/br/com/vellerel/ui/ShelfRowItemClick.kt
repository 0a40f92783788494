/*
 * Click handler for a shelf tile. It saves the restore key so focus can come back, reports the
 * focus, then calls actions.resume with resume.h when resume data exists, or otherwise selects the
 * item along with the whole shelf list.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Item

internal class ShelfRowItemClick(
    private val state: HomeState,
    private val key: String,
    private val onFocus: (Item) -> Unit,
    private val item: Item,
    private val resume: Entry.Resume?,
    private val actions: Actions,
    private val shelf: Shelf
) : () -> Unit {
    override fun invoke() {
        state.restoreKey = key; onFocus(item)
        if (resume != null) actions.resume(resume.h) else actions.select(item, shelf.all)
    }
}
