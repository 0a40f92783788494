/*
 * Maps an index to a key by passing both the index and items[index] to key.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.AvisoSerie

internal class ModalAvisosItemsKey(
    private val key: (Int, AvisoSerie) -> Any,
    private val items: List<@JvmSuppressWildcards AvisoSerie>,
) : Function1<Int, @JvmSuppressWildcards Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
