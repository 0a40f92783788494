package br.com.vellerel.ui

import br.com.vellerel.data.HistoryEntry
import br.com.vellerel.data.Item

/** Conteúdo de uma linha: um item simples ou um item a retomar a partir do histórico. */
sealed interface Entry {
    val item: Item
    data class Plain(override val item: Item) : Entry
    data class Resume(val h: HistoryEntry) : Entry {
        /**
         * Computed on each read, so it always follows whatever item h currently holds.
         */
        override val item: Item get() = h.item
    }
}
