package br.com.vellerel.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import br.com.vellerel.data.Item

/** Estado das tabs mantido pelo Home. */
class HomeState {
    var tab by mutableStateOf(HomeTab.HOME)
    /**
     * One list state per tab, created on first use, so each tab keeps its scroll position.
     */
    private val lists = HashMap<HomeTab, LazyListState>()
    /** Posição horizontal de cada fileira do início. */
    private val rows = HashMap<String, LazyListState>()
    /** Item em destaque do Início. */
    var hero by mutableStateOf<Item?>(null)
    var query by mutableStateOf("")
    var liveCategory by mutableStateOf("*")
    var liveMode by mutableStateOf("guide")
    /** Chave do card que deve pegar foco; "first" = primeiro card da primeira fileira.
     * Resetado pra null depois do auto-foco. */
    var restoreKey: String? = "first"

    /**
     * Returns the same instance for a tab on every call.
     */
    fun listState(t: HomeTab): LazyListState = lists.getOrPut(t) { LazyListState() }
    /**
     * Unknown keys get a fresh state at position 0.
     */
    fun rowState(key: String): LazyListState = rows.getOrPut(key) { LazyListState() }
}
