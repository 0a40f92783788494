/*
 * Two screen states: a titled item list, or one item's detail.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Item

sealed interface Screen {
    data class Browse(val title: String, val items: List<Item>) : Screen
    data class Details(val item: Item) : Screen
}
