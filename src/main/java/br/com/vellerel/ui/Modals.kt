/*
 * Builds two modal dialogs that share one rounded panel: a profile picker that can also create a
 * profile, and a list of notices for followed series. The picker keeps its own local state:
 * whether the form is open, the draft name and the child flag. It switches between the grid of
 * profiles and the name form, and each switch moves focus to the first card or to the field. The
 * notices dialog asks Library for the notices of the given catalog each time it composes. Once the
 * lazy list has laid out a row, it focuses the first "Abrir". Choices leave the dialogs only
 * through the callbacks and actions passed in.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import br.com.vellerel.data.Catalog
import br.com.vellerel.data.Library
import br.com.vellerel.data.PerfilConta
import kotlinx.coroutines.flow.first

/** Painel arredondado dos diálogos, como o do aviso de atualização. */
@Composable
private fun PainelModal(aoFechar: () -> Unit, conteudo: @Composable () -> Unit) {
    // Turning off the platform default width lets the fixed 720 dp column set the dialog's width
    // instead of the platform's own dialog width rules.
    Dialog(onDismissRequest = aoFechar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .width(720.dp)
                .background(sofa, RoundedCornerShape(22.dp))
                .border(1.dp, borda, RoundedCornerShape(22.dp))
                .padding(horizontal = 40.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) { conteudo() }
    }
}

/**
 * "Quem está assistindo?": escolhe um perfil ou cria um novo (nome e, se quiser, infantil).
 * Voltar fecha só quando já há um perfil em uso.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ModalSeletorPerfil(
    perfis: List<PerfilConta>,
    perfilAtual: PerfilConta?,
    aoSelecionar: (PerfilConta) -> Unit,
    aoCriar: (String, Boolean) -> Unit,
    aoFechar: () -> Unit,
) {
    val primeiro = remember { FocusRequester() }
    val campo = remember { FocusRequester() }
    // Kept as a MutableState object, not a delegated var, because the state itself is handed to
    // ModalSeletorPerfilFlowRow, which receives it along with the profiles.
    val criando = remember { mutableStateOf(false) }
    var nome by remember { mutableStateOf("") }
    var infantil by remember { mutableStateOf(false) }
    // Dismissing acts in two steps. With the form open, it only goes back to the grid. With the
    // grid showing and no profile in use, dismissing does nothing, so a profile has to be chosen.
    PainelModal({ if (criando.value) criando.value = false else if (perfilAtual != null) aoFechar() }) {
        // Keyed on the form flag, so the effect runs again on every switch. Opening the form
        // focuses the name field, and going back focuses the first profile.
        LaunchedEffect(criando.value) { requestInitialFocus(if (criando.value) campo else primeiro) }
        Text(
            if (criando.value) "Novo perfil" else "Quem está assistindo?",
            style = MaterialTheme.typography.headlineMedium, color = abajur,
        )
        if (!criando.value) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                ModalSeletorPerfilFlowRow(perfis, primeiro, perfilAtual, aoSelecionar, criando)(this)
            }
        } else {
            // Shared by the keyboard's Done and the "Criar" button. Done does not pass through the
            // button's enabled flag, so the blank check here also drops names such as "   ". After
            // a creation the draft is reset and the grid returns, so the next form opens empty.
            val criar = {
                if (nome.isNotBlank()) {
                    aoCriar(nome, infantil)
                    nome = ""
                    infantil = false
                    criando.value = false
                }
            }
            CampoLogin(
                "Nome do perfil", nome, KeyboardType.Text, Modifier.focusRequester(campo),
                imeAction = ImeAction.Done, onDone = criar, onValueChange = { nome = it },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                BotaoTv("Criar", criar, principal = true, enabled = nome.isNotBlank())
                // Only flips the local flag. The value reaches aoCriar when the profile is
                // created.
                BotaoTv("Infantil", { infantil = !infantil }, selected = infantil)
                // Cancelling keeps the typed name and the child flag. They show again if the form
                // is reopened while the dialog stays up.
                BotaoTv("Cancelar", { criando.value = false })
            }
        }
    }
}

/** Séries acompanhadas, as com episódio novo primeiro; "Abrir" marca como visto e abre os detalhes. */
@Composable
fun ModalAvisos(catalog: Catalog, actions: Actions, aoFechar: () -> Unit) {
    val primeiro = remember { FocusRequester() }
    // The value is unused; only the read of Library.version is kept.
    @Suppress("UNUSED_VARIABLE") val versao = Library.version
    // Not remembered, so the notices are computed again on every recomposition of this dialog.
    val avisos = Library.novidades(catalog)
    val lista = rememberLazyListState()
    PainelModal(aoFechar) {
        // Keyed on emptiness, so the effect runs once per shape. A change from empty to non-empty
        // runs it again, and focus moves from "Fechar" to the first "Abrir".
        LaunchedEffect(avisos.isEmpty()) {
            // O primeiro "Abrir" é item preguiçoso: espera a lista medir a primeira linha e foca.
            if (avisos.isNotEmpty()) snapshotFlow { lista.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
            requestInitialFocus(primeiro)
        }
        Text("Avisos de episódios", style = MaterialTheme.typography.headlineMedium, color = abajur)
        if (avisos.isEmpty()) {
            Text(
                "Você ainda não acompanha nenhuma série. Nos detalhes de uma série, escolha Acompanhar para saber quando sair episódio novo.",
                style = MaterialTheme.typography.bodyLarge, color = apagado,
            )
            // In the empty state the same focus requester sits on "Fechar", so the effect focuses
            // it right away without waiting on any list.
            BotaoTv("Fechar", aoFechar, Modifier.focusRequester(primeiro), true)
        } else {
            // The height is capped at 360 dp; longer lists scroll inside the panel.
            LazyColumn(Modifier.heightIn(max = 360.dp), lista, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys join index and item key, for example index 0 gives "0:" followed by the
                // item key. The index prefix keeps keys distinct even if one item appears twice.
                items(
                    avisos.size,
                    key = ModalAvisosItemsKey({ i, a -> "$i:${a.item.key}" }, avisos),
                    contentType = ModalAvisosItemsContentType(avisos),
                ) { i -> ModalAvisosItemContent(avisos, aoFechar, actions, primeiro)(this, i) }
            }
        }
    }
}
