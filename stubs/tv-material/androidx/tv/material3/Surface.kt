// Stand-in for TV Material 3's Surface and Text (androidx.tv.material3): hands on to
// androidx.compose.material3, with the TV theme's colours.
package androidx.tv.material3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun Surface(
  modifier: Modifier = Modifier,
  shape: Shape = RectangleShape,
  content: @Composable BoxScope.() -> Unit,
) {
  // Colours are fixed to the theme's surface and onSurface, unlike TV Material 3's Surface, which
  // takes them as a parameter.
  androidx.compose.material3.Surface(
    modifier = modifier,
    shape = shape,
    color = MaterialTheme.colorScheme.surface,
    contentColor = MaterialTheme.colorScheme.onSurface,
  ) { Box(content = content) }
}

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontWeight: FontWeight? = null,
  fontStyle: FontStyle? = null,
  textAlign: TextAlign? = null,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) {
  androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontWeight = fontWeight,
    fontStyle = fontStyle,
    textAlign = textAlign,
    overflow = overflow,
    maxLines = maxLines,
    style = style,
  )
}
