package br.com.vellerel

import androidx.activity.compose.BackHandler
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
import androidx.tv.material3.Surface

import br.com.vellerel.data.Atualizacao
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
import br.com.vellerel.ui.Screen
import br.com.vellerel.ui.UiState

import kotlinx.coroutines.delay

@Composable
private fun App(vm: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val home = remember { HomeState() }
    val stack = remember { mutableStateListOf<Screen>() }
    // Aviso de nova versao: conferido em background.
    var nova by remember { mutableStateOf<VersaoNova?>(null) }
    var adiada by remember { mutableStateOf<Int?>(null) } // versionCode adiado na sessao
    LaunchedEffect(Unit) {
        while (true) {
            Atualizacao.conferir()?.let { v ->
                if (!v.obrigatoria && v.versionCode == adiada) Unit else nova = v
            }
            // The check runs at launch and then every 21,600,000 ms; the loop ends when App leaves
            // composition.
            delay(6L * 60 * 60 * 1000) // re-confere a cada 6h
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), shape = RectangleShape) {
        val st = vm.state
        when (st) {
            UiState.Login -> LoginScreen(vm.login, vm::entrar, vm::entrarComCodigo, vm::cancelarCodigo)
            UiState.Loading -> LoadingScreen()
            is UiState.Error -> ErrorScreen(st.message, vm::retry, vm::logout)
            is UiState.Ready -> {
                val ctx = st.catalog
                // Actions is rebuilt only when the catalog changes, so navigation callbacks keep
                // pushing onto this same stack.
                val actions = remember(ctx) { Actions(context, vm, ctx, scope) { stack.add(it) } }
                val top = stack.lastOrNull()
                // The two BackHandlers are mutually exclusive: with screens stacked, Back pops
                // one; only at home with a non-empty query does Back clear the search.
                BackHandler(enabled = top != null) { stack.removeAt(stack.lastIndex) }
                BackHandler(enabled = top == null && home.query.isNotEmpty()) { home.query = "" }
                when (top) {
                    // Logging out clears the stack first, so a later login starts on the home
                    // screen.
                    null -> HomeScreen(ctx, home, actions) { stack.clear(); vm.logout() }
                    is Screen.Details -> DetailsScreen(
                        top.item, ctx, vm, actions
                    ) { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
                    is Screen.Browse -> BrowseScreen(
                        top.title, top.items, actions
                    ) { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
                }
            }
        }
        // Aviso de atualização sobreposto.
        nova?.let { v ->
            AvisoAtualizacao(v) { adiada = v.versionCode; nova = null }
        }
    }
}
