/*
 * Titled row: entries plus full item list; showCount defaults true.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Item

data class Shelf(
    val title: String,
    val entries: List<Entry>,
    val all: List<Item>,
    val showCount: Boolean = true,
)
