package br.com.vellerel.ui

import br.com.vellerel.data.AvisoSerie

// contentType padrao do itemsIndexed(): le o item e devolve null.
internal class ModalAvisosItemsIndexedDefault(
    private val items: List<@JvmSuppressWildcards AvisoSerie>,
) : Function1<Int, @JvmSuppressWildcards Any?> {
    /**
     * Reading the item still throws on a bad index, even though the result is always null.
     */
    override fun invoke(p1: Int): Any? { items[p1]; return null }
}
