/*
 * Turns an item-based key function into an index-based one by reading items[index].
 */
package br.com.vellerel.ui

internal class ItemGridKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<@JvmSuppressWildcards Any>,
) : Function1<Int, @JvmSuppressWildcards Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
