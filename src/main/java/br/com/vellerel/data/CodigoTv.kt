package br.com.vellerel.data

/**
 * Código de pareamento do aparelho.
 *
 * @param codigo        código mostrado na tela.
 * @param aparelhoToken identificador deste dispositivo.
 * @param intervaloSeg  intervalo, em segundos, entre tentativas de consulta.
 */
data class CodigoTv(
    val codigo: String,
    val aparelhoToken: String,
    val intervaloSeg: Int,
)
