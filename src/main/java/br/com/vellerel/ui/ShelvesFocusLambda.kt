/*
 * Stores the item a card reports on focus into shared MutableState.
 */
package br.com.vellerel.ui

import androidx.compose.runtime.MutableState

import br.com.vellerel.data.Item

internal class ShelvesFocusLambda(private val focused: MutableState<Item?>) : (Item) -> Unit {
    override fun invoke(item: Item) {
        focused.value = item
    }
}
