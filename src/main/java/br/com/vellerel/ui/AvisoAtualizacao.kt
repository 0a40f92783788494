/*
 * Runs an in-app update prompt as a small state machine kept in one remembered MutableState of
 * Passo: Perguntar, Liberar, Baixando with a fraction, and Erro with a message. The dialog draws
 * one branch per step, and its main buttons call atualizar. That function either moves to Liberar
 * when installing is not yet allowed, or starts a coroutine that downloads, reports progress and
 * hands the file to the installer. One FocusRequester is attached to a single element in whichever
 * branch is showing, and an effect moves focus to it whenever the kind of step changes.
 */
package br.com.vellerel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import br.com.vellerel.data.Atualizacao
import br.com.vellerel.data.VersaoNova

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Diálogo de versão nova: pergunta se quer atualizar, explica a liberação da instalação
 * quando ela falta, mostra o progresso do download e os erros com opção de tentar de novo.
 */
@Composable
fun AvisoAtualizacao(v: VersaoNova, aoAdiar: () -> Unit) {
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    // Starts at Perguntar and lasts across recompositions. It is reset only when the dialog leaves
    // composition.
    val passo = remember { mutableStateOf<Passo>(Passo.Perguntar) }
    val foco = remember { FocusRequester() }

    // TV sem toque: a cada troca de passo, espera um quadro e põe o foco do controle
    // no elemento principal do diálogo.
    LaunchedEffect(passo.value::class) {
        // Waiting one frame lets the new branch attach its focusRequester first. The effect is
        // keyed on the class, so going from Baixando(0.1) to Baixando(0.2) does not fire it again,
        // while Baixando to Erro does.
        withFrameNanos { }
        // requestFocus can throw when no element holds the requester, so a failure is ignored
        // instead of crashing.
        runCatching { foco.requestFocus() }
    }

    // Só dá para fechar se não for obrigatória e não estiver baixando; fechar conta como "Depois".
    val podeSair = !v.obrigatoria && passo.value !is Passo.Baixando

    // Clicks outside are always ignored. Back only dismisses when podeSair is true, so a required
    // update, or one that is downloading, cannot be closed this way.
    Dialog(
        onDismissRequest = { if (podeSair) aoAdiar() },
        properties = DialogProperties(
            dismissOnBackPress = podeSair,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // passo is not a key because it is the same remembered state object on every
        // recomposition.
        val atualizarAgora = remember(contexto, escopo, v) {
            { atualizar(contexto, escopo, passo, v) }
        }
        val abrirAjustes = remember(contexto) {
            {
                // A tela direta pro app; se não abrir, cai nos ajustes de segurança do aparelho.
                val direta = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${contexto.packageName}"),
                )
                // Only the direct screen is guarded; if the fallback settings screen also fails to
                // open, that error is not caught here.
                if (runCatching { contexto.startActivity(direta) }.isFailure) {
                    contexto.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
            }
        }
        Column(
            Modifier
                .width(620.dp)
                .background(sofa, RoundedCornerShape(22.dp))
                .border(1.dp, borda, RoundedCornerShape(22.dp))
                .padding(horizontal = 40.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The title stays the same on every step; only the part below it changes with the
            // step.
            Text("Versão ${v.versionName} disponível", style = MaterialTheme.typography.headlineMedium, color = abajur)

            // Each branch attaches foco to exactly one element, which is what the focus effect
            // relies on.
            when (val p = passo.value) {
                Passo.Perguntar -> {
                    Text(
                        if (v.notas.isBlank()) "Tem uma versão nova do app com melhorias e correções." else v.notas,
                        style = MaterialTheme.typography.bodyLarge,
                        color = apagado,
                    )
                    if (v.obrigatoria) Text("Esta atualização é necessária para continuar assistindo.", color = ambar)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        // O botão principal recebe o foco do controle.
                        BotaoTv("Atualizar", atualizarAgora, Modifier.focusRequester(foco), true)
                        // Without Depois, a required update leaves Atualizar as the only way out
                        // of this step.
                        if (!v.obrigatoria) BotaoTv("Depois", aoAdiar)
                    }
                }
                Passo.Liberar -> {
                    Text(
                        "Na primeira vez, a TV pede para liberar a instalação. Na tela que vai abrir, ative a opção para o Nativa Play, volte aqui e escolha Continuar.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = apagado,
                    )
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        BotaoTv("Abrir configuração", abrirAjustes, Modifier.focusRequester(foco), true)
                        // Continuar runs the same atualizar, so the permission is checked again
                        // after the user comes back from settings.
                        BotaoTv("Continuar", atualizarAgora)
                    }
                }
                is Passo.Baixando -> {
                    // Sem botões durante o download: a própria coluna recebe o foco.
                    Column(Modifier.focusRequester(foco).focusable(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // toInt truncates, so a fraction of 0.456 shows as 45%.
                        Text("Baixando ${(p.fracao * 100).toInt()}%", color = apagado, style = MaterialTheme.typography.bodyLarge)
                        ProgressLine(p.fracao)
                    }
                }
                is Passo.Erro -> {
                    Text(p.msg, style = MaterialTheme.typography.bodyLarge, color = Color(0xFFF2A3A3))
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        BotaoTv("Tentar de novo", atualizarAgora, Modifier.focusRequester(foco), true)
                        if (!v.obrigatoria) BotaoTv("Depois", aoAdiar)
                    }
                }
            }
        }
    }
}

/**
 * Takes the step state as a parameter so it can move the dialog between steps from both the
 * calling thread and the coroutine.
 */
private fun atualizar(
    contexto: Context,
    escopo: CoroutineScope,
    passo: MutableState<Passo>,
    v: VersaoNova,
) {
    // 1) Permissão primeiro: se falta, mostra o passo de liberar a instalação.
    if (!Atualizacao.podeInstalar(contexto)) {
        // Returns before downloading; no coroutine is started until the permission check passes.
        passo.value = Passo.Liberar
        return
    }
    // 2) Baixa e entrega o arquivo ao instalador.
    passo.value = Passo.Baixando(0f)
    // The scope comes from rememberCoroutineScope, so closing the dialog cancels a running
    // download.
    escopo.launch {
        try {
            // Each progress report replaces the step with a new Baixando, which redraws the
            // percentage without moving focus.
            val apk = Atualizacao.baixar(contexto, v) { fr -> passo.value = Passo.Baixando(fr) }
            Atualizacao.instalar(contexto, apk)
            // Depois de abrir o instalador, o diálogo volta ao passo inicial.
            passo.value = Passo.Perguntar
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a closed dialog ends the coroutine quietly instead of
            // showing an Erro step.
            throw e
        } catch (e: Exception) {
            // Any other failure moves to Erro. A fixed network hint is shown when the exception
            // has no message.
            passo.value = Passo.Erro(
                e.message ?: "Não deu para atualizar. Confira a internet e tente de novo.",
            )
        }
    }
}
