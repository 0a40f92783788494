/*
 * Draws the brand in Compose from vector paths rather than images. IconeMarca fills a rounded
 * green square and traces a white polygon defined on a 64-unit grid. NomeMarca lays out the word
 * pieces in one row, with a small green downward triangle between "nati" and "a". MarcaCompleta
 * puts both side by side and forwards only the two sizes, so icon and name scale independently.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Used only for the "play" word in NomeMarca.
 */
private val CinzaPlay = apagado

/** A marca vetorial: ícone com a seta branca sobre fundo verde arredondado,
 *  e o nome nati [seta verde] a play. */

@Composable
fun IconeMarca(tamanho: Dp = 44.dp, modifier: Modifier = Modifier) {
    // Clipping comes before background so the green fill takes the rounded shape; the corner
    // radius is 22% of the side, so 44.dp gives 9.68.dp corners.
    Canvas(
        modifier = modifier
            .size(tamanho)
            .clip(RoundedCornerShape(tamanho * 0.22f))
            .background(verde),
    ) {
        // Coordenadas desenhadas numa grade de 64x64, escaladas ao tamanho real.
        val s = size.width / 64f
        // A closed polygon that rises from the bottom left, runs diagonally down to the middle,
        // rises again and ends in a point at the right. For example, a 128 px canvas gives s = 2,
        // putting the tip at (108, 64).
        val seta = Path().apply {
            moveTo(15f * s, 50f * s)
            lineTo(15f * s, 14f * s)
            lineTo(24f * s, 14f * s)
            lineTo(38f * s, 34f * s)
            lineTo(38f * s, 14f * s)
            lineTo(45f * s, 14f * s)
            lineTo(54f * s, 32f * s)
            lineTo(45f * s, 50f * s)
            lineTo(36f * s, 50f * s)
            lineTo(24f * s, 30f * s)
            lineTo(24f * s, 50f * s)
            close()
        }
        drawPath(seta, Color.White)
    }
}

@Composable
fun NomeMarca(tamanhoTexto: TextUnit = 24.sp, modifier: Modifier = Modifier) {
    val naTexto = TextStyle(abajur, tamanhoTexto, FontWeight.ExtraBold, fontFamily = bricolage, letterSpacing = (-1).sp)
    // The triangle's square side is 62% of the text size, converted through the current density
    // and font scale; 24.sp gives 14.88.sp as dp.
    val alturaSeta = with(LocalDensity.current) { (tamanhoTexto * 0.62f).toDp() }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text("nati", style = naTexto)
        // Padding sits outside size, so the drawing area stays a square of alturaSeta while the
        // row slot is 2.dp wider.
        Canvas(Modifier.padding(horizontal = 1.dp).size(alturaSeta)) {
            val seta = Path().apply {
                // Downward triangle: its top edge spans 10% to 90% of the width at 15% height, and
                // its apex sits at the centre, 90% down.
                moveTo(size.width * 0.10f, size.height * 0.15f)
                lineTo(size.width * 0.90f, size.height * 0.15f)
                lineTo(size.width * 0.50f, size.height * 0.90f)
                close()
            }
            drawPath(seta, verde)
        }
        Text("a", style = naTexto)
        Spacer(Modifier.width(3.dp))
        // O "play" fica mais magro que o resto do nome, em cinza.
        Text("play", style = naTexto.copy(color = CinzaPlay, fontWeight = FontWeight.Medium, letterSpacing = (-0.3).sp))
    }
}

@Composable
fun MarcaCompleta(tamanho: Dp = 44.dp, tamanhoTexto: TextUnit = 24.sp, modifier: Modifier = Modifier) {
    // The caller's modifier applies only to this row, not to the icon or name, which keep their
    // default modifiers.
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        IconeMarca(tamanho)
        NomeMarca(tamanhoTexto)
    }
}
