package br.com.vellerel.ui

// contentType padrao do items(): sempre null.
internal object ItemGridDefaultLambda1 : Function1<Any?, Nothing?> {
    /**
     * Always returns null, so every cell shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
