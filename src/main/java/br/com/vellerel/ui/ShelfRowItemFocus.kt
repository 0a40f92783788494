/*
 * Wraps an item and a focus callback as a no-argument function that reports that item.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Item

internal class ShelfRowItemFocus(
    private val onFocus: (Item) -> Unit,
    private val item: Item
) : () -> Unit {
    override fun invoke() = onFocus(item)
}
