/*
 * Defines the app's dark palette, a typeface family built from three bundled weights, and a type
 * scale built through one helper, then applies them all in NativaTheme. The screens are expected
 * to wrap their content in NativaTheme so the TV Material components read these colors and styles
 * from MaterialTheme. The top-level aliases expose a few of the palette colors directly to
 * callers.
 */
package br.com.vellerel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme

import br.com.vellerel.R

// A Bricolage vem embutida no app (res/font).
val noite = Color(0xFF14212B)
val sofa = Color(0xFF1D2E3A)
val sofaClaro = Color(0xFF26394A)
val borda = Color(0xFF2B3F4D)
val abajur = Color(0xFFF4EEE4)
val apagado = Color(0xFFA9B4BB)
val ambar = Color(0xFFE9A84F)
val verde = Color(0xFF2FB36E)

/**
 * These are aliases, not copies of separate values, so changing noite also changes Fundo.
 */
val Fundo = noite
val Cartao = sofa
val sub = apagado

/**
 * The text styles below ask only for Normal, SemiBold and ExtraBold, and each of those weights has
 * its own file here.
 */
val bricolage =
  FontFamily(
    Font(R.font.bricolage_400, FontWeight.Normal),
    Font(R.font.bricolage_600, FontWeight.SemiBold),
    Font(R.font.bricolage_800, FontWeight.ExtraBold),
  )

/**
 * When linha is omitted, the line height is tamanho times 1.3, truncated, so 18 gives 23.4, which
 * becomes 23.
 */
private fun estilo(tamanho: Int, peso: FontWeight, entre: Float = 0f, linha: Int = (tamanho * 1.3f).toInt()) =
  TextStyle(
    fontFamily = bricolage,
    fontSize = tamanho.sp,
    fontWeight = peso,
    letterSpacing = entre.sp,
    lineHeight = linha.sp,
  )

/**
 * Display and headline styles pass tighter line heights and negative spacing, while titles and
 * labels fall back to the 1.3 rule, so 12 becomes 15.
 */
private val Tipos =
  Typography(
    displayLarge = estilo(56, FontWeight.ExtraBold, -1.5f, 58),
    displayMedium = estilo(44, FontWeight.ExtraBold, -1.2f, 48),
    displaySmall = estilo(36, FontWeight.ExtraBold, -1f, 40),
    headlineLarge = estilo(32, FontWeight.ExtraBold, -0.8f, 36),
    headlineMedium = estilo(26, FontWeight.ExtraBold, -0.5f, 30),
    headlineSmall = estilo(22, FontWeight.SemiBold, -0.3f, 28),
    titleLarge = estilo(22, FontWeight.SemiBold, -0.2f),
    titleMedium = estilo(18, FontWeight.SemiBold),
    titleSmall = estilo(16, FontWeight.SemiBold),
    bodyLarge = estilo(18, FontWeight.Normal, linha = 26),
    bodyMedium = estilo(16, FontWeight.Normal, linha = 23),
    bodySmall = estilo(14, FontWeight.Normal, linha = 20),
    labelLarge = estilo(16, FontWeight.SemiBold),
    labelMedium = estilo(14, FontWeight.SemiBold),
    labelSmall = estilo(12, FontWeight.SemiBold),
  )

/**
 * Any color role not set here keeps the darkColorScheme default.
 */
@Composable
fun NativaTheme(content: @Composable () -> Unit) {
  // Surface and background share noite, so cards must use surfaceVariant (sofa) to stand out from
  // the page.
  MaterialTheme(
    colorScheme =
      darkColorScheme(
        primary = verde,
        onPrimary = Color(0xFF08130D),
        secondary = ambar,
        background = noite,
        onBackground = abajur,
        surface = noite,
        onSurface = abajur,
        surfaceVariant = sofa,
        onSurfaceVariant = apagado,
        border = borda,
      ),
    typography = Tipos,
    content = content,
  )
}
