package br.com.vellerel.data

/**
 * Marcos de tempo de um episódio, em segundos: início e fim da abertura, do
 * resumo e dos créditos. Cada marco é nulo quando não existe.
 */
data class MarcasEpisodio(
    val aberturaInicioSeg: Int? = null,
    val aberturaFimSeg: Int? = null,
    val resumoInicioSeg: Int? = null,
    val resumoFimSeg: Int? = null,
    val creditosInicioSeg: Int? = null,
    val creditosFimSeg: Int? = null,
)
