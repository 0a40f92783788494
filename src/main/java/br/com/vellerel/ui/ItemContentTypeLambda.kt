/*
 * Adapts a per-item `contentType` function to the grid's index-based callback.
 */
package br.com.vellerel.ui

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
