package br.com.vellerel.ui

/** Tipo de conteúdo único: sempre null. */
internal class ShelfRowContentTypeLambda(
    private val items: List<Entry>,
) : (Int) -> Any? {
    /**
     * Every card in the row shares one content type, so null is always returned.
     */
    override fun invoke(index: Int): Any? {
        // The read is kept so an out-of-range index still throws.
        items[index]
        return null
    }
}
