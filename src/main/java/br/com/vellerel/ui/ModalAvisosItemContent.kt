/*
 * Builds each notice row from items[index]: a weighted column with the cleaned title and an
 * episode status line, next to an "Abrir" BotaoTv. Clicking the button marks the notice seen in
 * Library, calls aoFechar, then asks actions to open that item's details. The temNovo flag picks
 * the row background, the status text and its colour, and the button's last argument.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import br.com.vellerel.data.AvisoSerie
import br.com.vellerel.data.Library
import br.com.vellerel.data.limparTituloObra

// Linha de cada aviso: titulo, estado do episodio e botao que abre os detalhes;
// o botao da primeira linha recebe o FocusRequester.
internal class ModalAvisosItemContent(
    private val items: List<AvisoSerie>,
    private val aoFechar: () -> Unit,
    private val actions: Actions,
    private val primeiro: FocusRequester,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val serie = items[index]
        // Example: temNovo true gives sofaClaro behind the row and the ambar "Saiu episódio novo"
        // line; false gives noite and the apagado line.
        val fundo = if (serie.temNovo) sofaClaro else noite
        Row(modifier = Modifier.fillMaxWidth().background(fundo, RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the button leaves, so a long title is
            // cut to one ellipsized line rather than squeezing the button.
            Column(modifier = Modifier.weight(1.0f)) {
                val titulo = limparTituloObra(serie.item.name)
                Text(titulo, color = abajur, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                val estado = if (serie.temNovo) { "Saiu episódio novo" } else { "Sem episódio novo desde a última vez" }
                Text(estado, color = if (serie.temNovo) { ambar } else { apagado }, style = MaterialTheme.typography.bodyMedium)
            }
            val modifier = if (index == 0) Modifier.focusRequester(primeiro) else Modifier
            // The click lambda captures this row's serie, so each button marks and opens only its
            // own item.
            BotaoTv("Abrir", { Library.marcarAvisoVisto(serie.item); aoFechar(); actions.openDetails(serie.item) }, modifier, serie.temNovo)
        }
    }
}
