/*
 * Runs the TV app's single activity, which locks landscape, prepares the notification channel,
 * asks for notification permission on Android 13 and above, and then renders NativaApp. NativaApp
 * switches on the view model's state between the login, loading, error and catalog screens. In the
 * catalog state, a local stack of Screen entries drives navigation: Home shows when the stack is
 * empty, and the profile and notice modals are layered above it. An update notice, refreshed in
 * the background, is overlaid on every state.
 */
package br.com.vellerel

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Surface
import br.com.vellerel.data.Atualizacao
import br.com.vellerel.data.NotificacoesNativa
import br.com.vellerel.data.VersaoNova
import br.com.vellerel.ui.Actions
import br.com.vellerel.ui.AvisoAtualizacao
import br.com.vellerel.ui.BrowseScreen
import br.com.vellerel.ui.DetailsScreen
import br.com.vellerel.ui.ErrorScreen
import br.com.vellerel.ui.HomeScreen
import br.com.vellerel.ui.HomeState
import br.com.vellerel.ui.LoadingScreen
import br.com.vellerel.ui.LoginScreen
import br.com.vellerel.ui.MainViewModel
import br.com.vellerel.ui.ModalAvisos
import br.com.vellerel.ui.ModalSeletorPerfil
import br.com.vellerel.ui.NativaTheme
import br.com.vellerel.ui.Screen
import br.com.vellerel.ui.UiState
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * The result callback is empty, so a denial changes nothing here; it is a field because
     * registration must happen before the activity starts.
     */
    private val pedirPermissaoNotificacao = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        NotificacoesNativa.inicializarCanal(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // prompt entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Any exception from launching the request is swallowed, so onCreate still reaches
            // setContent.
            runCatching {
                pedirPermissaoNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        setContent {
            NativaTheme {
                NativaApp()
            }
        }
    }
}

/** O app: login, carregando, erro ou o catálogo com a pilha de telas, e o aviso de atualização por cima. */
@Composable
fun NativaApp(vm: MainViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val home = remember { HomeState() }
    // The last entry is the visible screen, and an empty stack means Home.
    val stack = remember { mutableStateListOf<Screen>() }
    // Aviso de nova versao: conferido em background.
    var nova by remember { mutableStateOf<VersaoNova?>(null) }
    var adiada by remember { mutableStateOf<Int?>(null) } // versionCode adiado na sessao
    LaunchedEffect(Unit) {
        while (true) {
            // A null result leaves the current notice as it is. A mandatory update is always shown
            // again; an optional one is skipped only if its versionCode was dismissed: with adiada
            // = 42, version 42 is ignored while 43 is shown.
            Atualizacao.conferir()?.let { v ->
                if (!v.obrigatoria && v.versionCode == adiada) Unit else nova = v
            }
            // The check runs at launch and then every 21,600,000 ms; the loop ends when NativaApp
            // leaves composition.
            delay(6L * 60 * 60 * 1000) // re-confere a cada 6h
        }
    }

    // The update notice is drawn after the state switch, so it sits above every screen, including
    // login.
    Surface(modifier = Modifier.fillMaxSize(), shape = RectangleShape) {
        // Copying the state into a local value lets the is-checks smart-cast st.
        val st = vm.state
        when (st) {
            UiState.Login -> LoginScreen(
                vm.login, vm::entrar, vm::entrarComCodigo, vm::cancelarCodigo,
                // A lista de demonstração só aparece no build de teste.
                if (BuildConfig.DEBUG) vm::listaDeTeste else null,
            )
            UiState.Loading -> LoadingScreen()
            is UiState.Error -> ErrorScreen(st.message, vm::retry, vm::logout)
            is UiState.Ready -> {
                val catalog = st.catalog
                // Actions is rebuilt only when the catalog changes, and its last lambda pushes
                // screens onto the stack.
                val actions = remember(catalog) { Actions(context, vm, catalog, scope) { stack.add(it) } }
                val top = stack.lastOrNull()
                // Back first pops an open screen, then on Home clears a non-empty query; with
                // neither handler enabled, the system handles back.
                BackHandler(enabled = top != null) { stack.removeAt(stack.lastIndex) }
                BackHandler(enabled = top == null && home.query.isNotEmpty()) { home.query = "" }
                when (top) {
                    // The stack is cleared before logout, so the next login starts on Home.
                    null -> HomeScreen(catalog, home, actions) { stack.clear(); vm.logout() }
                    is Screen.Details -> DetailsScreen(
                        top.item, catalog, vm, actions
                    ) { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
                    is Screen.Browse -> BrowseScreen(
                        top.title, top.items, actions
                    ) { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
                }
                // Both modals are drawn after the current screen so they appear over it, and their
                // dismiss lambdas reset the view model flags.
                if (vm.mostrarSeletorPerfil) ModalSeletorPerfil(vm.perfis, vm.perfilAtual, vm::selecionarPerfil, vm::criarPerfil) { vm.mostrarSeletorPerfil = false }
                if (vm.mostrarPainelAvisos) ModalAvisos(catalog, actions) { vm.mostrarPainelAvisos = false }
            }
        }
        // Aviso de atualização sobreposto.
        nova?.let { v ->
            AvisoAtualizacao(v) { adiada = v.versionCode; nova = null }
        }
    }
}
