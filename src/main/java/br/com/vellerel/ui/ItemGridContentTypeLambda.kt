/*
 * Adapts an item-based contentType function to the index-based form, looking up items[index]
 * first.
 */
package br.com.vellerel.ui

internal class ItemGridContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<@JvmSuppressWildcards Any>,
) : Function1<Int, @JvmSuppressWildcards Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
