// Stand-in for TV Material 3 (androidx.tv.material3), which the registry does not serve: only the
// members the app calls, handing on to androidx.compose.material3 where it has the same thing.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Typography here is compose material3's own class, whereas TV Material 3 declares a separate
 * Typography type.
 */
typealias Typography = androidx.compose.material3.Typography

/** The Material 3 colours plus TV's `border`, which androidx.compose.material3 has not. */
class ColorScheme(val material: androidx.compose.material3.ColorScheme, val border: Color) {
  val primary get() = material.primary
  val onPrimary get() = material.onPrimary
  val secondary get() = material.secondary
  val background get() = material.background
  val onBackground get() = material.onBackground
  val surface get() = material.surface
  val onSurface get() = material.onSurface
  val surfaceVariant get() = material.surfaceVariant
  val onSurfaceVariant get() = material.onSurfaceVariant
}

/**
 * Every colour must be passed here, unlike TV Material 3's darkColorScheme, which gives each
 * parameter a default.
 */
fun darkColorScheme(
  primary: Color,
  onPrimary: Color,
  secondary: Color,
  background: Color,
  onBackground: Color,
  surface: Color,
  onSurface: Color,
  surfaceVariant: Color,
  onSurfaceVariant: Color,
  border: Color,
) = ColorScheme(
  androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    outline = border,
  ),
  border,
)

private val LocalColorScheme = staticCompositionLocalOf { darkColorScheme(
  Color.White, Color.Black, Color.White, Color.Black, Color.White, Color.Black, Color.White,
  Color.DarkGray, Color.LightGray, Color.Gray,
) }

object MaterialTheme {
  val colorScheme: ColorScheme
    @Composable @ReadOnlyComposable get() = LocalColorScheme.current
  val typography: Typography
    @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalColorScheme provides colorScheme) {
    androidx.compose.material3.MaterialTheme(colorScheme.material, typography = typography, content = content)
  }
}
