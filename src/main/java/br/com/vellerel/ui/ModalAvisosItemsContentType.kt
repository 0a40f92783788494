package br.com.vellerel.ui

import br.com.vellerel.data.AvisoSerie

// contentType padrao do items(): le o item e devolve null.
internal class ModalAvisosItemsContentType(
    private val items: List<@JvmSuppressWildcards AvisoSerie>,
) : Function1<Int, @JvmSuppressWildcards Any?> {
    /**
     * Reading the item still throws on a bad index, even though the result is always null.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
