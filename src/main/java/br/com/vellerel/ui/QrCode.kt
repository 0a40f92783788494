/*
 * Encodes text into a QR bit matrix once per distinct text, then paints each dark module as a
 * black square sized from the canvas's shorter side.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Gera a matriz do QR (sem margem, MARGIN 0) e desenha um bloco por módulo num Canvas
 * sobre fundo branco arredondado.
 */
@Composable
fun QrCode(texto: String, modifier: Modifier = Modifier) {
    // Re-encoded only when texto changes; width and height 0 with margin 0 make the matrix exactly
    // one bit per module, with no quiet zone.
    val bits = remember(texto) {
        QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    }
    Canvas(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        // Padded canvas 300x360 with a 25-module matrix gives cells of 300/25 = 12 px.
        val cel = minOf(size.width, size.height) / bits.width
        for (row in 0 until bits.height) {
            for (col in 0 until bits.width) {
                // A true bit marks a dark module.
                if (bits[col, row]) {
                    // cada quadrado sobrepõe 0.5 px ao vizinho
                    drawRect(Color.Black, Offset(col * cel, row * cel), Size(cel + 0.5f, cel + 0.5f))
                }
            }
        }
    }
}
