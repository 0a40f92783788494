package br.com.vellerel.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusRequester

import br.com.vellerel.data.Item
import br.com.vellerel.data.Programme

/**
 * Holds everything a tap on one guide cell needs so the callback can be passed as a value instead
 * of a capturing lambda.
 */
internal class TimelineCellTapAction(
    val row: Int,
    val favorite: Boolean,
    val actions: Actions,
    val channel: Item,
    val items: List<Item>,
    val block: Programme,
    val scope: BoxWithConstraintsScope,
    val chIndex: MutableIntState,
    val cursorTime: MutableLongState,
    val viewStart: MutableLongState,
    val catFocus: FocusRequester,
) :
    () -> Any? {
    /**
     * Runs the shared tap handling with the cell's constraint scope as receiver; the result is
     * whatever onTap returns.
     */
    override fun invoke(): Any? =
        with(scope) {
            TimelineGuideCell.onTap(
                row = row,
                favorite = favorite,
                actions = actions,
                channel = channel,
                items = items,
                block = block,
                scope = scope,
                chIndex = chIndex,
                cursorTime = cursorTime,
                viewStart = viewStart,
                catFocus = catFocus,
            )
        }
}
