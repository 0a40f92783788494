/*
 * Renders the episode at the given index as a wide card; a click asks tocarPerguntando for a
 * resume flag, then plays the whole episodes list through actions.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import br.com.vellerel.data.Episode
import br.com.vellerel.data.HistoryEntry
import br.com.vellerel.data.Item
import br.com.vellerel.data.limparTituloEpisodio

class SeasonsEpisodeItemContent(private val items: List<Episode>, private val progress: HistoryEntry?, private val series: Item, private val tocarPerguntando: ((Boolean) -> Unit) -> Unit, private val actions: Actions, private val episodes: List<Episode>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val ep = items[index]
    // Only the episode whose URL matches the history entry gets the saved position and progress
    // fraction; every other episode starts at 0.
    val assistido = (progress?.ep?.url) == ep.url
    val titulo = limparTituloEpisodio(ep.title, series.name, ep.number)
    // A cleaned title equal to "Episódio 5", in any case, is shown alone, while "Pilot" for
    // episode 5 becomes "5. Pilot".
    val rotulo = if (titulo.equals("Episódio ${ep.number}", true)) "Episódio ${ep.number}" else "${ep.number}. $titulo"
    // indexOf returns -1 when ep is not in episodes, so playback then starts from index 0.
    MediaCard(title = rotulo, imageUrl = ep.logo ?: series.backdrop ?: series.logo, wide = true, onClick = {
      // Resume from the saved position only for the episode in progress.
      tocarPerguntando { resume ->
        actions.playEpisodes(series, episodes, episodes.indexOf(ep).coerceAtLeast(0), (if (assistido) (progress?.pos) ?: 0L else 0L), resume)
      }
    }, width = 248.dp, progress = if (assistido) (progress?.fraction) ?: 0f else 0f, plot = ep.plot, meta = if (ep.ehFiller) "Filler" else null)
  }
}
