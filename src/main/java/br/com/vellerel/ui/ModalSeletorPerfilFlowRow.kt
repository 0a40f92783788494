/*
 * Lays out profile choices inside a flow row: for each profile, a column with its initials and a
 * TV button, then an entry for creating a new profile. The shared FocusRequester primeiro goes on
 * the button that should take focus first. Choosing a profile calls aoSelecionar. The create entry
 * sets the shared criando state to true, and while it is true the add tile is not drawn.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import br.com.vellerel.data.PerfilConta

@OptIn(ExperimentalLayoutApi::class)
internal class ModalSeletorPerfilFlowRow(
    private val perfis: List<PerfilConta>,
    private val primeiro: FocusRequester,
    private val perfilAtual: PerfilConta?,
    private val aoSelecionar: (PerfilConta) -> Unit,
    private val criando: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        perfis.forEachIndexed { i, perfil ->
            val selecionado = perfil.id == perfilAtual?.id
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Keyed on the profile and callback so a new lambda is made only when either
                // changes; recomposing with the same list reuses it.
                val aoClicar = remember(aoSelecionar, perfil) {
                    {
                        aoSelecionar(perfil)
                    }
                }

                // Child profiles get a suffix on the button label only; Iniciais below still
                // receives the bare name.
                val rotulo = when {
                    perfil.infantil -> "${perfil.nome} (infantil)"
                    else -> perfil.nome
                }

                Iniciais(perfil.nome, selecionado)

                // The focus goes to the current profile, or to the first one when none is selected
                BotaoTv(
                    rotulo,
                    aoClicar,
                    when {
                        // For example, with no current profile, index 0 gets primeiro and index 1
                        // gets a plain Modifier; if perfilAtual is set but matches no id, no
                        // profile button gets primeiro.
                        !selecionado && (perfilAtual != null || i != 0) -> Modifier
                        else -> Modifier.focusRequester(primeiro)
                    },
                    selecionado,
                    );
            }
        }

        // With no profiles this is the only button, so it takes primeiro and the screen still has
        // a focus target.
        if (perfis.isEmpty()) {

            val aoClicar = remember {
                {
                    criando.value = true
                }
            }
            BotaoTv("Novo perfil", aoClicar, Modifier.focusRequester(primeiro))
        } else if (perfis.size < 8 && !criando.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 64dp circle outline with a plus sign sits where a profile's initials would go.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .border(2.dp, borda, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = apagado, style = MaterialTheme.typography.headlineMedium)
                }

                val aoClicar = remember {
                    {
                        criando.value = true
                    }
                }
                BotaoTv("Novo perfil", aoClicar)
            }
        }
    }
}
