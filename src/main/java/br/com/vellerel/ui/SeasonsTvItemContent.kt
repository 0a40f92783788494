/*
 * Renders one season of a lazy list as a button, labelled by Fillers.rotuloTemporada from the
 * series name, the season count and tmdbTemporadas.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import br.com.vellerel.data.Fillers
import br.com.vellerel.data.Item

class SeasonsTvItemContent(private val items: List<Int>, private val series: Item, private val seasons: List<Int>, private val tmdbTemporadas: Map<Int, String>, private val seasonState: MutableIntState) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val season = items[index]
    val label = Fillers.rotuloTemporada(series.name, season, seasons.size, tmdbTemporadas)
    // A click stores the season in the shared seasonState, and the button whose season matches
    // that value shows as selected.
    BotaoTv(label, onClick = {
      seasonState.intValue = season
    }, selected = season == seasonState.intValue)
  }
}
