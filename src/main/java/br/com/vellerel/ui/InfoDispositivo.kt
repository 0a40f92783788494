package br.com.vellerel.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tipo de dispositivo e amplitude da tela.
 *
 * - [ehTv]/[ehCelular]: form factor.
 * - [ehRetrato]/[larguraDp]/[alturaDp]: amplitude da janela, para ajustar
 *   margens, grades e barras.
 */
data class InfoDispositivo(
    val ehTv: Boolean,
    val ehRetrato: Boolean,
    val larguraDp: Int,
    val alturaDp: Int,
) {
    val ehCelular: Boolean get() = !ehTv
    /** Tela estreita: celular em retrato ou janela compacta. */
    val ehCompacto: Boolean get() = !ehTv && (ehRetrato || larguraDp < 720)

    /** Margem lateral das fileiras: folgada na TV, justa no celular. */
    val margemHorizontal: Dp get() = if (ehTv) 48.dp else if (ehRetrato) 16.dp else 24.dp
    /** Largura do poster vertical. */
    val larguraPoster: Dp get() = if (ehTv) 116.dp else 104.dp
    /** Largura dos cards largos. */
    val larguraWide: Dp get() = if (ehTv) 196.dp else 168.dp
}
