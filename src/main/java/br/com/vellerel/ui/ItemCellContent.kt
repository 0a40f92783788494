/*
 * Renders one channel cell of a lazy grid. `invoke` takes the item at `index` and asks
 * `Epg.nowNext` for its current and next programme, then hands `MediaCard` the numbered title,
 * logo, current programme title, favourite star and progress fraction. A click plays the channel
 * using the open category's items as the zapping list. Focus writes the channel into the shared
 * `focusedChannel` state that drives the preview.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.vellerel.data.Epg
import br.com.vellerel.data.Item

internal class ItemCellContent(
    private val items: List<Item>,
    private val epgVersion: Int,
    private val favSet: HashSet<String>,
    private val actions: Actions,
    private val current: LiveCategory,
    private val focusedChannel: MutableState<Item?>,
    private val nowState: State<Long>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val channel = items[index]
        val now = nowState.value
        // Cached per channel, `epgVersion` and `now`, so a change to `epgVersion` recomputes the
        // cell even when the clock tick has not moved.
        val progress =
            remember(channel, epgVersion, now) {
                Epg.nowNext(channel, now)
            }
        val favorite = channel.key in favSet
        // `listOfNotNull` drops a null number, so the title is "12  Name" with two spaces, or just
        // the name.
        val titulo =
            listOfNotNull(
                actions.number(channel),
                channel.name,
            ).joinToString("  ")
        MediaCard(
            title = titulo,
            imageUrl = channel.logo,
            live = true,
            onClick = channelClickAction(actions, channel, current),
            onFocus = channelFocusAction(channel, focusedChannel),
            detail = progress?.now?.title.orEmpty(),
            footer = if (favorite) "★" else null,
            livePulse = true,
            liveProgress = progress?.now?.fraction(now) ?: 0f,
        )
    }
}

/** OK num canal da grade: toca e zapeia dentro da categoria aberta. */
internal fun channelClickAction(actions: Actions, channel: Item, current: LiveCategory): () -> Unit =
    { actions.playLive(channel, current.items) }

/** Foco num canal da grade: vira o canal da prévia. */
internal fun channelFocusAction(channel: Item, focusedChannel: MutableState<Item?>): () -> Unit =
    { focusedChannel.value = channel }
