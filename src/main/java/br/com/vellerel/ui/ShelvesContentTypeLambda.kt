/*
 * Gives every shelf in the column the same null content type.
 */
package br.com.vellerel.ui

internal class ShelvesContentTypeLambda(
    private val items: List<Shelf>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
