package br.com.vellerel.data

/**
 * Programa da grade (EPG); [fraction] dá o quanto já passou (0..1).
 */
data class Programme(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String,
    val category: String,
    val none: Boolean = false,
) {
    /**
     * Clamped to 0..1, so before start it gives 0 and after stop it gives 1; start 100, stop 200,
     * now 150 gives 0.5. A block with no length gives 0 until it starts and 1 after.
     */
    fun fraction(now: Long): Float =
        ((now - start).toFloat() / (stop - start).coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
}
