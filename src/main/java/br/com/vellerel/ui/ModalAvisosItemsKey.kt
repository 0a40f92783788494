package br.com.vellerel.ui

import br.com.vellerel.data.AvisoSerie

internal class ModalAvisosItemsIndexedKey(
    private val key: (Int, AvisoSerie) -> Any,
    private val items: List<@JvmSuppressWildcards AvisoSerie>,
) : Function1<Int, @JvmSuppressWildcards Any> {
    /**
     * Builds the key from both the position and the warning, so equal warnings at different
     * positions can differ.
     */
    override fun invoke(p1: Int): Any {
        val i: Int = p1
        val t: AvisoSerie = items[i]
        return key(i, t)
    }
}
