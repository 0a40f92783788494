package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Medidas da TV (InfoDispositivo com modo TV, que é o modo do app). */
private val TV = InfoDispositivo(ehTv = true, ehRetrato = false, larguraDp = 960, alturaDp = 540)

/** Largura do poster vertical das fileiras. */
val LARGURA_CAPA: Dp = TV.larguraPoster

/** Largura dos cards largos (canais). */
val LARGURA_CANAL: Dp = TV.larguraWide

/** Hora local "HH:mm" de um instante em ms. */
fun hhmm(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

/** Início da meia hora em que [millis] cai (hora local), ex.: 10:47 → 10:30. */
fun floorHalf(millis: Long): Long {
    val off = java.util.TimeZone.getDefault().getOffset(millis)
    return millis - Math.floorMod(millis + off, 1_800_000L)
}

/**
 * Alvo de foco do controle remoto: focável sempre (também fora do modo de toque), OK/Enter
 * clica no aperto, toque clica, e a semântica leva o clique (acessibilidade e testes).
 */
internal fun Modifier.clicavelTv(
    enabled: Boolean = true,
    onFocus: (Boolean) -> Unit = {},
    acao: () -> Unit,
): Modifier =
    this
        .semantics(mergeDescendants = true) {
            role = Role.Button
            if (!enabled) disabled()
            onClick { if (enabled) acao(); enabled }
        }
        .onFocusChanged { onFocus(it.isFocused) }
        .onKeyEvent {
            val ok = it.key == Key.DirectionCenter || it.key == Key.Enter || it.key == Key.NumPadEnter
            // Age na descida; a subida da mesma tecla é consumida para não clicar na próxima tela.
            if (ok && enabled && it.type == KeyEventType.KeyDown && it.nativeKeyEvent.repeatCount == 0) acao()
            ok && enabled
        }
        .pointerInput(enabled, acao) { detectTapGestures { if (enabled) acao() } }
        .focusable(enabled)

/** Pede o foco quando [focar] vira verdadeiro e avisa em [onFocused]. */
@Composable
fun Modifier.autoFocus(focar: Boolean, onFocused: () -> Unit = {}): Modifier {
    val req = remember { FocusRequester() }
    val aviso by rememberUpdatedState(onFocused)
    LaunchedEffect(focar) {
        if (focar) {
            requestInitialFocus(req)
            aviso()
        }
    }
    return this.focusRequester(req)
}

@Composable
fun BotaoTv(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    principal: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,
) {
    var focado by remember { mutableStateOf(false) }
    val forma = RoundedCornerShape(14.dp)
    val fundo = when {
        focado -> abajur
        principal -> verde
        selected -> sofaClaro
        else -> sofa
    }
    val cor = when {
        focado || principal -> Color(0xFF08130D)
        selected -> verde
        else -> abajur
    }
    Box(
        modifier
            .clicavelTv(enabled, { focado = it }, onClick)
            .background(if (enabled) fundo else fundo.copy(alpha = .4f), forma)
            .border(
                if (focado) 3.dp else if (selected) 2.dp else 1.dp,
                if (focado) ambar else if (selected) verde else borda,
                forma,
            )
            .padding(horizontal = 22.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            texto,
            color = if (enabled) cor else cor.copy(alpha = .5f),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Barra fina de progresso (0..1). */
@Composable
fun ProgressLine(fraction: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(borda)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(verde))
    }
}

/** Até duas iniciais do nome, ex.: "Ana Paula" → "AP". */
internal fun iniciaisDe(nome: String): String =
    nome.split(' ', '-', '_', '.', ':').filter { it.isNotBlank() && it[0].isLetterOrDigit() }
        .take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { nome.trim().take(1).uppercase() }

/** Avatar redondo do perfil com as iniciais; o selecionado fica verde. */
@Composable
fun Iniciais(nome: String, selecionado: Boolean) {
    Box(
        Modifier
            .size(64.dp)
            .background(if (selecionado) verde else sofaClaro, CircleShape)
            .border(2.dp, if (selecionado) abajur else borda, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            iniciaisDe(nome),
            color = if (selecionado) Color(0xFF08130D) else abajur,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/** Cor sólida estável por título, para o lugar da imagem. */
private fun corDe(titulo: String): Color {
    val paleta = listOf(Color(0xFF26394A), Color(0xFF2E3F33), Color(0xFF3D3326), Color(0xFF33293F), Color(0xFF233A3F))
    return paleta[Math.floorMod(titulo.hashCode(), paleta.size)]
}

/**
 * Card de obra, canal ou episódio. O app não carrega imagens: [imageUrl] só decide entre o
 * quadro com as iniciais e o quadro neutro. [live] = canal (largo, logo), [wide] = 16:9;
 * sem [width] o card ocupa a largura da célula (grades).
 */
@Composable
fun MediaCard(
    title: String,
    imageUrl: String?,
    live: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = Dp.Unspecified,
    wide: Boolean = false,
    progress: Float = 0f,
    subtitle: String? = null,
    detail: String? = null,
    meta: String? = null,
    footer: String? = null,
    plot: String? = null,
    showLiveBadge: Boolean = false,
    livePulse: Boolean = false,
    liveProgress: Float = 0f,
    onFocus: (() -> Unit)? = null,
) {
    var focado by remember { mutableStateOf(false) }
    val aoFocar by rememberUpdatedState(onFocus)
    val forma = RoundedCornerShape(12.dp)
    val largura = if (width == Dp.Unspecified) Modifier.fillMaxWidth() else Modifier.width(width)
    Column(
        modifier
            .then(largura)
            .clicavelTv(true, { focado = it; if (it) aoFocar?.invoke() }, onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (live || wide) 16f / 9f else 2f / 3f)
                .clip(forma)
                .background(if (imageUrl.isNullOrBlank()) sofa else corDe(title))
                .border(if (focado) 3.dp else 1.dp, if (focado) ambar else borda, forma),
        ) {
            Text(
                if (imageUrl.isNullOrBlank()) title else iniciaisDe(title),
                modifier = Modifier.align(Alignment.Center).padding(8.dp),
                color = if (focado) abajur else apagado,
                style = if (imageUrl.isNullOrBlank()) MaterialTheme.typography.titleSmall else MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                Modifier.align(Alignment.TopStart).padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (livePulse) Box(Modifier.size(8.dp).background(Color(0xFFE5484D), CircleShape))
                if (showLiveBadge) Etiqueta("AO VIVO", Color(0xFFE5484D), abajur)
            }
            if (footer != null) {
                Text(footer, Modifier.align(Alignment.TopEnd).padding(6.dp), color = ambar, style = MaterialTheme.typography.titleMedium)
            }
            if (meta != null) Etiqueta(meta, ambar, noite, Modifier.align(Alignment.BottomStart).padding(6.dp))
            val barra = if (progress > 0f) progress else liveProgress
            if (barra > 0f) ProgressLine(barra, Modifier.align(Alignment.BottomCenter).padding(horizontal = 6.dp, vertical = 6.dp))
        }
        Text(
            title,
            color = if (focado) abajur else apagado,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        for (linha in listOfNotNull(subtitle, detail?.takeIf { it.isNotBlank() })) {
            Text(linha, color = apagado, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (!plot.isNullOrBlank()) {
            Text(plot, color = apagado.copy(alpha = .8f), style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Selo pequeno sobre a imagem do card. */
@Composable
private fun Etiqueta(texto: String, fundo: Color, cor: Color, modifier: Modifier = Modifier) {
    Text(
        texto,
        modifier.background(fundo, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
        color = cor,
        style = MaterialTheme.typography.labelSmall,
    )
}
