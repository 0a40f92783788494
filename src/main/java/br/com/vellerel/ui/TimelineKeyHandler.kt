/*
 * Handles remote keys on an EPG timeline by mutating shared Compose state: `chIndex` for the
 * selected row, `topRow` for the first visible row, `cursorTime` for the time cursor and
 * `viewStart` for the window start. Only key-down events are handled. Up and down move between
 * channels and scroll rows to keep the selection visible. Left and right step the cursor across
 * programme blocks, or half an hour at a time through gaps, and scroll the window in half-hour
 * steps. OK plays the channel, and menu or bookmark toggles it as a favourite. Returning false
 * lets other keys, and up on the first row, propagate.
 */
package br.com.vellerel.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import br.com.vellerel.data.Epg
import br.com.vellerel.data.Item
import br.com.vellerel.data.Library
import br.com.vellerel.data.Programme

internal class TimelineKeyHandler(
    private val items: List<Item>,
    private val focusBlock: Programme,
    private val columnScope: ColumnScope,
    private val selectedChannel: Item,
    private val actions: Actions,
    private val chIndex: MutableIntState,
    private val topRow: MutableIntState,
    private val cursorTime: MutableLongState,
    private val viewStart: MutableLongState,
    private val catFocus: FocusRequester,
) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
            val native = event.nativeKeyEvent
            if (native.action != AndroidKeyEvent.ACTION_DOWN) return false
            val now = System.currentTimeMillis()
            // This is the leftmost time the cursor may reach, four hours before `floorHalf(now)`.
            // Going left past it hands focus to the category list instead.
            val floor = floorHalf(now) - 4 * 3_600_000L
            return when (native.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (chIndex.intValue < items.lastIndex) {
                        // A row that moves below the last visible one shifts `topRow` so it
                        // becomes the bottom row.
                        chIndex.intValue++
                        if (chIndex.intValue >= topRow.intValue + LINHAS) topRow.intValue = chIndex.intValue - (LINHAS - 1)
                    }
                    true
                }
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    if (chIndex.intValue > 0) {
                        chIndex.intValue--
                        if (chIndex.intValue < topRow.intValue) topRow.intValue = chIndex.intValue
                    } else {
                        return false // not handled at the top row
                    }
                    true
                }
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // In a gap more than 30 min before its stop, the cursor steps 30 min.
                    // Otherwise it jumps 1 ms past the stop. For example, 60 min before the stop
                    // it moves 30 min, but 20 min before it jumps past the stop.
                    cursorTime.longValue =
                        if (focusBlock.none && focusBlock.stop - cursorTime.longValue > 1_800_000L) {
                            cursorTime.longValue + 1_800_000L
                        } else {
                            focusBlock.stop + 1
                        }
                    // Scrolls in half-hour steps until the cursor is at least 15 minutes before the
                    // visible window's right edge.
                    while (cursorTime.longValue >= viewStart.longValue + 105 * 60_000L) viewStart.longValue += 1_800_000L
                    true
                }
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    // In a gap more than 30 min after its start, the cursor steps back 30 min
                    // within the gap instead of leaving it.
                    val goingOff = focusBlock.none && cursorTime.longValue - focusBlock.start > 1_800_000L
                    val target = if (goingOff) cursorTime.longValue - 1_800_000L else focusBlock.start - 1
                    if (target < floor) {
                        // A failing `requestFocus` is swallowed, and the key counts as handled
                        // either way.
                        runCatching { catFocus.requestFocus() }
                        return true
                    }
                    val prev = Epg.blockAt(selectedChannel, target)
                    // Stay strictly inside the previous block; a gap's target is already half an hour
                    // back.
                    cursorTime.longValue = maxOf(prev.start + 1, if (goingOff) target else target - 1_800_000L)
                    while (cursorTime.longValue < viewStart.longValue) viewStart.longValue -= 1_800_000L
                    true
                }
                AndroidKeyEvent.KEYCODE_ENTER,
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                -> {
                    // Plays the channel with the whole grid list as the zapping list.
                    actions.playLive(selectedChannel, items)
                    true
                }
                AndroidKeyEvent.KEYCODE_MENU,
                AndroidKeyEvent.KEYCODE_BOOKMARK,
                -> {
                    Library.toggleFavorite(selectedChannel)
                    true
                }
                else -> false
            }
    }
}
