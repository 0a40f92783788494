package br.com.vellerel.player

/**
 * Each value packs alpha in the top byte, fully opaque here, as a signed Int.
 */
private const val COR_ABAJUR = 0xFFF4EEE4.toInt()

private const val COR_AMBAR = 0xFFE9A84F.toInt()

private const val COR_BORDA = 0xFF2B3F4D.toInt()

private const val COR_NOITE = 0xFF14212B.toInt()

private const val COR_VERDE = 0xFF2FB36E.toInt()
