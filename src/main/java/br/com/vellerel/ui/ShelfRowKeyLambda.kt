/*
 * Adapts a key function of index and entry to an index-only key.
 */
package br.com.vellerel.ui

/** Chave por posição. */
internal class ShelfRowKeyLambda(
    private val key: (index: Int, item: Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
