package br.com.vellerel.data

/**
 * Aviso de série: a chave da série, o item, quando a série foi vista por
 * último (segundos), quando o aviso foi criado e se há novidade.
 */
data class AvisoSerie(
    val chave: String,
    val item: Item,
    val visto: Long,
    val criadoEm: Long = System.currentTimeMillis(),
    val temNovo: Boolean = false,
)
