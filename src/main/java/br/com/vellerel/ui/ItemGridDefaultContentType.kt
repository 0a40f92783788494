package br.com.vellerel.ui

// contentType padrao do items(): sempre null.
internal object ItemGridDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Always returns null, so every cell shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
