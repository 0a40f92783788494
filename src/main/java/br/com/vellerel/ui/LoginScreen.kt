/*
 * Draws the TV sign-in screen, plus a loading screen and an error screen, with Compose for TV.
 * LoginScreen switches between a device-code mode and a username-and-password mode. In code mode
 * it shows the code from LoginState and a QR link built by NativaApi. In password mode it collects
 * input through CampoLogin fields. It keeps only local UI state (mode, field text, password
 * visibility) and passes every action up through callbacks. Each mode change waits one frame and
 * then moves focus to that mode's first control through one shared FocusRequester; ErrorScreen
 * focuses its retry button the same way.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import br.com.vellerel.data.NativaApi

/**
 * Reads only state.code, state.error and state.busy from LoginState. onCode asks for a new code,
 * onCancelCode is called on leaving code mode, and onLogin gets the typed user and password. When
 * onDemo is null, the demo button is hidden.
 */
@Composable
fun LoginScreen(
    state: LoginState,
    onLogin: (String, String) -> Unit,
    onCode: () -> Unit,
    onCancelCode: () -> Unit,
    onDemo: (() -> Unit)?,
) {
    // O modo padrão é o código; usuário e senha ficam como alternativa.
    var mode by remember { mutableStateOf(Mode.CODIGO) }

    // The field texts are remembered outside the mode branch, so switching to code mode and back
    // keeps what was typed.
    var usuario by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var senhaVisivel by remember { mutableStateOf(false) }

    // There is one requester for both modes. It is attached to "Gerar outro código" in code mode
    // and to the user field in password mode, so only one node holds it at a time.
    val requester = remember { FocusRequester() }

    // The Unit key runs this once when the screen enters composition, so a code is requested at
    // once to match the default CODIGO mode.
    LaunchedEffect(Unit) { onCode() }
    // This restarts on every mode change. It waits for the next frame so that the newly composed
    // node carrying focusRequester is attached. requestFocus throws when no node is attached, and
    // runCatching swallows that.
    LaunchedEffect(mode) {
        withFrameNanos { }
        runCatching { requester.requestFocus() }
    }

    // Two backgrounds are layered: the flat noite color first, then an amber radial glow at 10%
    // alpha that fades to transparent over a 1400 px radius.
    Box(
        Modifier
            .fillMaxSize()
            .background(noite)
            .background(
                Brush.radialGradient(
                    listOf(ambar.copy(alpha = 0.1f), Color.Transparent),
                    radius = 1400f,
                ),
            ),
    ) {
        // Both columns use weight 1f, so the intro text and the card split the width left after
        // padding and the 64 dp gap.
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 72.dp, vertical = 56.dp),
            horizontalArrangement = Arrangement.spacedBy(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                MarcaCompleta(44.dp, 30.sp)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Entre no Nativa Play",
                    color = abajur,
                    style = MaterialTheme.typography.displayMedium,
                )
                Text(
                    if (mode == Mode.CODIGO)
                        "Use o celular ou o computador para liberar esta TV, sem digitar senha no controle."
                    else
                        "Use o usuário e a senha da linha que você recebeu do revendedor.",
                    color = apagado,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.widthIn(max = 520.dp),
                )
                Spacer(Modifier.height(10.dp))
                if (mode == Mode.CODIGO) {
                    // The code flow is cancelled before the switch to SENHA. Going back sets the
                    // mode first and then calls onCode, so a fresh code is requested.
                    BotaoTv("Usar usuário e senha", { onCancelCode(); mode = Mode.SENHA })
                } else {
                    BotaoTv("Entrar com código", { mode = Mode.CODIGO; onCode() })
                }
                if (onDemo != null) {
                    BotaoTv("Lista de demonstração (só no build de teste)", onDemo)
                }
            }

            Column(
                Modifier
                    .weight(1f)
                    .background(sofa, RoundedCornerShape(24.dp))
                    .border(1.dp, borda, RoundedCornerShape(24.dp))
                    .padding(horizontal = 40.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                when (mode) {
                    Mode.CODIGO -> {
                        // The property is copied into a local val so the null checks below can
                        // smart-cast it to a non-null String.
                        val code = state.code
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(28.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(18.dp),
                            ) {
                                Passo(1, "Aponte a câmera do celular para o QR, ou abra ${NativaApi.siteTv}")
                                Passo(2, "Entre com o usuário e a senha da sua linha")
                                Passo(3, "Confirme o código:")
                            }
                            // Until a code exists, no QR is drawn and the box below shows a
                            // placeholder.
                            if (code != null) {
                                QrCode(
                                    NativaApi.linkDoCodigo(code),
                                    Modifier.size(200.dp),
                                )
                            }
                        }

                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(noite, RoundedCornerShape(18.dp))
                                .border(2.dp, ambar, RoundedCornerShape(18.dp))
                                .padding(vertical = 22.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // With a null code, the dim "Gerando o código…" shows in
                            // headlineSmall. With a code, it shows in displayLarge with 10 sp
                            // letter spacing so each character is easy to read from a distance.
                            Text(
                                code ?: "Gerando o código…",
                                color = if (code == null) apagado else abajur,
                                style = if (code == null)
                                    MaterialTheme.typography.headlineSmall
                                else
                                    MaterialTheme.typography.displayLarge.copy(letterSpacing = 10.sp),
                            )
                        }

                        Text(
                            "Assim que você confirmar, esta tela entra sozinha.",
                            color = apagado,
                            style = MaterialTheme.typography.bodyMedium,
                        )

                        // The same error text appears in both modes, in light red.
                        state.error?.let {
                            Text(it, color = Color(0xFFF2A3A3), style = MaterialTheme.typography.bodyMedium)
                        }

                        // This button calls onCode again for a new code and holds the focus
                        // requester in this mode.
                        BotaoTv(
                            "Gerar outro código",
                            onCode,
                            modifier = Modifier.focusRequester(requester),
                        )
                    }

                    Mode.SENHA -> {
                        // The user field gets the requester, so entering password mode lands the
                        // cursor here.
                        CampoLogin(
                            "Usuário da linha",
                            usuario,
                            KeyboardType.Text,
                            Modifier.focusRequester(requester),
                            onValueChange = { usuario = it },
                        )
                        // The Done action repeats the Entrar button's enable check, so the
                        // keyboard cannot start a login the button would block. For example, a
                        // user of "  " is blank and nothing happens, while a password of " " is
                        // not empty and passes.
                        CampoLogin(
                            "Senha",
                            senha,
                            KeyboardType.Password,
                            password = !senhaVisivel,
                            imeAction = ImeAction.Done,
                            onDone = { if (!state.busy && usuario.isNotBlank() && senha.isNotEmpty()) onLogin(usuario, senha) },
                            onValueChange = { senha = it },
                        )

                        state.error?.let {
                            Text(it, color = Color(0xFFF2A3A3), style = MaterialTheme.typography.bodyLarge)
                        }

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // While busy, the label reads "Entrando…" and the button is disabled
                            // by the same condition.
                            BotaoTv(
                                if (state.busy) "Entrando…" else "Entrar",
                                { onLogin(usuario, senha) },
                                principal = true,
                                enabled = !state.busy && usuario.isNotBlank() && senha.isNotEmpty(),
                            )
                            // Flipping senhaVisivel changes the password argument above, which
                            // switches the field's mask on and off.
                            BotaoTv(
                                if (senhaVisivel) "Esconder senha" else "Mostrar senha",
                                { senhaVisivel = !senhaVisivel },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The step number sits in a fixed 28 dp slot, so the step texts line up whatever the digit's
 * width.
 */
@Composable
private fun Passo(i: Int, s: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$i", style = MaterialTheme.typography.headlineLarge, color = ambar, modifier = Modifier.width(28.dp))
        Text(s, style = MaterialTheme.typography.bodyLarge, color = abajur)
    }
}

/**
 * The caller's modifier goes on the inner BasicTextField, not on the outer Column, so a
 * focusRequester passed in targets the editable node. The local focused flag drives the label
 * color and the border width and color. imeAction defaults to Next, and onDone runs only for the
 * Done action.
 */
@Composable
internal fun CampoLogin(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
    onValueChange: (String) -> Unit,
) {
    // A moldura e o rótulo mudam conforme o foco do campo de texto.
    var focused by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            color = if (focused) abajur else apagado,
            style = MaterialTheme.typography.titleMedium,
        )
        Box(
            Modifier
                .fillMaxWidth()
                .background(noite, RoundedCornerShape(14.dp))
                .border(
                    if (focused) 3.dp else 1.dp,
                    if (focused) ambar else borda,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = abajur),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                singleLine = true,
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(ambar),
            )
        }
    }
}

/**
 * This is static content with no state or callbacks.
 */
@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize().background(noite), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            IconeMarca(64.dp)
            Text("Abrindo a sua lista…", style = MaterialTheme.typography.headlineMedium, color = abajur)
            Text("Canais, filmes e séries", style = MaterialTheme.typography.bodyLarge, color = apagado)
        }
    }
}

/**
 * onRetry is wired to "Tentar de novo" and onChange to "Sair da conta".
 */
@Composable
fun ErrorScreen(message: String, onRetry: () -> Unit, onChange: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // This runs once per entry into composition. It waits a frame so the retry button is attached,
    // then focuses it and ignores any failure.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { focusRequester.requestFocus() }
    }
    Box(
        Modifier.fillMaxSize().background(noite).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 640.dp)
                .background(sofa, RoundedCornerShape(22.dp))
                .border(1.dp, borda, RoundedCornerShape(22.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Não deu para abrir a lista", style = MaterialTheme.typography.headlineMedium, color = abajur)
            Text(message, style = MaterialTheme.typography.bodyLarge, color = apagado)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // The retry button is the main action and receives the initial focus.
                BotaoTv("Tentar de novo", onRetry, modifier = Modifier.focusRequester(focusRequester), principal = true)
                BotaoTv("Sair da conta", onChange)
            }
        }
    }
}
