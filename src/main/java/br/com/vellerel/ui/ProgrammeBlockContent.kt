/*
 * Draws one guide row's programme blocks as coloured boxes, each placed and sized by its share of
 * the visible time window measured from `viewStart`. The colours come from whether the row is
 * selected, whether the guide has focus and where `now` falls. A click either starts live playback
 * or moves the guide's shared cursor state (`chIndex`, `cursorTime`) to that block and returns
 * focus to the grid. Those states are read and written by the caller, so this composable changes
 * the selection only through them.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import br.com.vellerel.data.Item
import br.com.vellerel.data.Programme

/**
 * An extension on `BoxWithConstraintsScope` so that `maxWidth` gives the row's pixel width, which
 * converts the time fractions into offsets and widths.
 */
@Composable
internal fun BoxWithConstraintsScope.ProgrammeBlockContent(
    blocks: List<Programme>,
    viewEnd: Long,
    isSelectedRow: Boolean,
    focusBlock: Programme,
    now: Long,
    chIndex: MutableIntState,
    i: Int,
    actions: Actions,
    ch: Item,
    items: List<Item>,
    cursorTime: MutableLongState,
    viewStart: MutableLongState,
    guideFocus: FocusRequester,
    guideFocused: MutableState<Boolean>
) {
for (b in blocks) {
                // Clamps each block to the view, so a block from 30 min before `viewStart` to 30
                // min after starts at fraction 0. With the two-hour span it has a width fraction
                // of 0.25.
                val start = b.start.coerceIn(viewStart.longValue, viewEnd)
                val stop  = b.stop.coerceIn(viewStart.longValue, viewEnd)

                // Largura visível da grade: 2 h em milissegundos.
                val viewSpan = JANELA.toFloat()
                val startFrac = (start - viewStart.longValue).toFloat() / viewSpan
                // The 0.01 floor keeps blocks clamped to zero length (fully outside the view)
                // drawn as a thin sliver at the edge instead of vanishing.
                val widthFrac = ((stop - start).toFloat() / viewSpan).coerceAtLeast(0.01f)

                // Selection matches on start time only, and only in the selected row.
                val isSelected = isSelectedRow && (b.start == focusBlock.start)
                // `isNow` covers the half-open interval: a block ending exactly at `now` counts as
                // passed, not current.
                val isNow = now in b.start until b.stop
                val passed = b.stop <= now
                // Focado = quadro inteiro vira abajur (dourado vivo); cor original some.
                val bg = when {
                    // The order of cases matters: selection overrides the empty and current
                    // styling, and an empty block stays dark even while it is on air.
                    isSelected && guideFocused.value -> abajur
                    isSelected -> abajur.copy(alpha = .25f)
                    b.none -> noite
                    isNow -> sofaClaro
                    passed -> noite
                    else -> sofa
                }
                val titleColor = when {
                    isSelected && guideFocused.value -> Color.Black // contraste máximo sobre abajur
                    b.none -> sub
                    passed -> abajur.copy(alpha = .45f)
                    else -> abajur
                }
                val timeColor = when {
                    isSelected && guideFocused.value -> noite.copy(alpha = .75f)
                    else -> apagado
                }

                Column(
                    modifier = Modifier
                        .offset(x = maxWidth * startFrac, y = 0.dp)
                        .width((maxWidth * widthFrac - 2.dp).coerceAtLeast(4.dp))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp))
                        .background(bg)
                        .clickable {
                            // A second click on the block that is already selected in the tuned
                            // row plays the channel live. Any other click only moves the
                            // selection.
                            if (chIndex.intValue == i && isSelected) {
                                // Já sintonizado e no bloco certo → ir ao Player.
                                actions.playLive(ch, items)
                            } else {
                                // Fora da linha sintonizada OU em OUTRO bloco da mesma
                                // linha → mover o cursor para ESTE bloco; o enter
                                // seguinte sintoniza o programa selecionado.
                                chIndex.intValue = i
                                // `maxOf` keeps the cursor inside the window when the block began
                                // earlier. The +1 ms puts it strictly after that point rather than
                                // on a boundary.
                                cursorTime.longValue = maxOf(b.start, viewStart.longValue) + 1
                                // Devolve o foco ao grid.
                                runCatching { guideFocus.requestFocus() }
                            }
                        }
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                        Text(
                            b.title,
                            color = titleColor,
                            style = MaterialTheme.typography.bodySmall,
                            fontStyle = if (b.none) FontStyle.Italic else FontStyle.Normal,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (!b.none) {
                            // Shows the block's real start and stop times, not the clamped ones.
                            Text(
                                text = "${hhmm(b.start)} – ${hhmm(b.stop)}",
                                color = timeColor,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Clip
                            )
                        }
                }
            }
}
