/*
 * Adapts a key function of index and shelf to an index-only key.
 */
package br.com.vellerel.ui

internal class ShelvesKeyLambda(
    private val key: (index: Int, item: Shelf) -> Any,
    private val items: List<Shelf>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
