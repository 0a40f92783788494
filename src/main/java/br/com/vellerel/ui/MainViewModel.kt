package br.com.vellerel.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.vellerel.data.CodigoTv
import br.com.vellerel.data.CodigoVencido
import br.com.vellerel.data.Epg
import br.com.vellerel.data.Episode
import br.com.vellerel.data.Item
import br.com.vellerel.data.Library
import br.com.vellerel.data.Metadata
import br.com.vellerel.data.MovieInfo
import br.com.vellerel.data.NativaApi
import br.com.vellerel.data.NotificacoesNativa
import br.com.vellerel.data.PerfilConta
import br.com.vellerel.data.Prefs
import br.com.vellerel.data.Recusado
import br.com.vellerel.data.Source
import br.com.vellerel.data.SourceConfig
import br.com.vellerel.data.arrumado
import br.com.vellerel.data.libraryKey
import br.com.vellerel.data.toSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the app state. A saved session resumes straight to the catalog,
 * otherwise the login screen is shown. A session that the server rejects
 * drops back to login ("sair local").
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    internal val prefs = Prefs(app)

    private var source: Source? = null
    private var lastConfig: SourceConfig? = null
    private val episodeCache = HashMap<String, List<Episode>>()

    /** Channel numbers (1-based position) of the live list, rebuilt each [connect]. */
    val channelNumber = HashMap<String, Int>()

    var state: UiState by mutableStateOf(UiState.Login)
        internal set

    /** Login screen state (busy flag, error, sign-in code). */
    internal val login = LoginState()

    var perfis by mutableStateOf<List<PerfilConta>>(emptyList())
        internal set
    var perfilAtual by mutableStateOf<PerfilConta?>(null)
        internal set
    var mostrarSeletorPerfil by mutableStateOf(false)
    var mostrarPainelAvisos by mutableStateOf(false)

    private var codeJob: Job? = null

    init {
        NotificacoesNativa.inicializarCanal(app)
        prefs.token?.let { abrirConta(it) }
    }

    /** Sign in with username + password. */
    fun entrar(usuario: String, senha: String) {
        // Ignores repeat taps while a sign-in is running.
        if (login.busy) return
        login.busy = true
        login.error = null
        viewModelScope.launch {
            try {
                val token = NativaApi.entrar(usuario.trim(), senha)
                prefs.token = token
                abrirConta(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                login.error = e.message ?: "Não foi possível entrar."
            } finally {
                login.busy = false
            }
        }
    }

    /** Start the TV sign-in flow: request a short code, then poll until it is confirmed. */
    fun entrarComCodigo() {
        // Only one code flow runs at a time; a new request replaces the old poller and its error. The
        // first request of a login screen keeps the reason sairLocal left there.
        if (codeJob != null) login.error = null
        codeJob?.cancel()
        codeJob = viewModelScope.launch {
            while (true) {
                val pedido = try {
                    NativaApi.pedirCodigo()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Show the error and retry after a pause.
                    login.code = null
                    login.error = e.message
                    // Ten seconds between retries when a code cannot be requested.
                    delay(10_000)
                    continue
                }
                login.code = pedido.codigo
                val token = esperarConfirmacao(pedido)
                // A null token means the code expired, so the outer loop requests a fresh code
                // instead of polling a dead one.
                if (token == null) continue // códigoVencido → gera outro
                login.code = null
                prefs.token = token
                abrirConta(token)
                return@launch
            }
        }
    }

    private suspend fun esperarConfirmacao(pedido: CodigoTv): String? {
        while (true) {
            // Waits before the first poll as well, so the server never sees a poll sooner than the
            // interval it asked for.
            delay(pedido.intervaloSeg * 1000L) // intervalo dado pelo servidor
            try {
                val token = NativaApi.buscarToken(pedido.aparelhoToken)
                if (token != null) {
                    login.error = null
                    return token
                }
            } catch (e: CodigoVencido) {
                return null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                login.error = e.message
            }
        }
    }

    fun cancelarCodigo() {
        codeJob?.cancel()
        codeJob = null
        login.code = null
    }

    /** Lista de demonstração (só no build de teste): a [DEV_URL] como M3U, com o guia fictício. */
    fun listaDeTeste() {
        cancelarCodigo()
        connect(SourceConfig.M3u(DEV_URL), guiaFicticio = true)
    }

    /**
     * "Conferir acesso": validates the stored session, then loads the catalog.
     * Falls back to the last saved list when the request fails.
     */
    internal fun abrirConta(token: String) {
        state = UiState.Loading
        viewModelScope.launch {
            val cfg = try {
                NativaApi.conferir(token)
                carregarPerfis(token)
                NotificacoesNativa.registrarAparelho(getApplication(), token)
                NativaApi.lista(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Recusado) {
                sairLocal(e.message)
                return@launch
            } catch (e: Exception) {
                // Without a profile list the catalog still needs a current profile, so a
                // placeholder with id 0 is used offline.
                if (perfis.isEmpty()) {
                    val principal = PerfilConta(0L, "Principal")
                    perfis = listOf(principal)
                    perfilAtual = principal
                }
                // Falha na rede/servidor: usa a última lista gravada, se houver.
                prefs.load() ?: run {
                    state = UiState.Error(e.message ?: "Sem conexão com o servidor.")
                    return@launch
                }
            }
            // A valid session with no list is reported separately from a network failure.
            if (cfg == null) {
                state = UiState.Error("Sua conta ainda não tem lista. Fale com o revendedor.")
                return@launch
            }
            // Saved only after a successful fetch or reload, so the offline fallback always holds
            // the last list that loaded.
            prefs.save(cfg)
            connect(cfg)
        }
    }

    private suspend fun carregarPerfis(token: String) {
        val lista = NativaApi.listarPerfis(token).ifEmpty {
            listOf(NativaApi.criarPerfil(token, "Principal") ?: PerfilConta(0L, "Principal"))
        }
        perfis = lista
        val salvo = prefs.perfilId
        // A saved id no longer on the server falls back to the first profile; the list is never
        // empty here.
        perfilAtual = lista.firstOrNull { it.id == salvo } ?: lista.first()
        prefs.perfilId = perfilAtual!!.id
        // A saved id of 0 means no choice has been made yet, so the chooser opens only on a first
        // entry with several profiles.
        if (lista.size > 1 && salvo == 0L) {
            mostrarSeletorPerfil = true
        }
    }

    fun selecionarPerfil(perfil: PerfilConta) {
        perfilAtual = perfil
        prefs.perfilId = perfil.id
        mostrarSeletorPerfil = false
        Library.configurarSessao(prefs.token, perfil)
    }

    fun criarPerfil(nome: String, infantil: Boolean = false) {
        val nomeLimpo = nome.trim()
        if (nomeLimpo.isEmpty()) {
            return
        }
        val token = prefs.token
        viewModelScope.launch {
            if (!token.isNullOrBlank()) {
                val criado = NativaApi.criarPerfil(token, nomeLimpo, infantil)
                val atualizados = NativaApi.listarPerfis(token)
                if (atualizados.isNotEmpty()) {
                    perfis = atualizados
                    // When creation returns nothing, the last profile from the refreshed list is
                    // taken as the new one.
                    selecionarPerfil(criado ?: atualizados.last())
                    return@launch
                }
            }
            // No session or no profiles from the server: keep a local profile with a negative id.
            val idLocal = (perfis.minOfOrNull { it.id } ?: 0L).coerceAtMost(0L) - 1L
            val local = PerfilConta(idLocal, nomeLimpo, infantil)
            perfis = perfis + local
            selecionarPerfil(local)
        }
    }

    private fun connect(cfg: SourceConfig, guiaFicticio: Boolean = false) {
        lastConfig = cfg
        state = UiState.Loading
        val src = cfg.toSource()
        source = src
        // Episodes are keyed by series key only, so entries from the previous source must not
        // survive a reconnect.
        episodeCache.clear()
        viewModelScope.launch {
            state = try {
                val catalog = src.load().arrumado()
                Library.init(getApplication(), cfg.libraryKey)
                Library.configurarSessao(prefs.token, perfilAtual)
                channelNumber.clear()
                // Numbers follow list order starting at 1; the first channel gets 1, the tenth
                // gets 10.
                catalog.live.items.forEachIndexed { i, canal -> channelNumber[canal.key] = i + 1 }
                // EPG loads in the background.
                Epg.reset()
                if (guiaFicticio) Epg.fake(catalog.live.items)
                else if (catalog.epgUrls.isNotEmpty()) {
                    // Launched separately so a slow or failing guide never delays or fails the
                    // catalog.
                    viewModelScope.launch { Epg.load(catalog.epgUrls) }
                }
                NotificacoesNativa.iniciarVerificadorPeriodico(getApplication()) {
                    (state as? UiState.Ready)?.catalog
                }
                UiState.Ready(catalog)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiState.Error(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun retry() {
        val token = prefs.token
        // Prefers a full account check; without a token it reconnects with the last config, if
        // any.
        if (token != null) abrirConta(token) else lastConfig?.let { connect(it) }
    }

    /** User-initiated logout: also ends the session on the server. */
    fun logout() {
        val token = prefs.token
        // Local state is cleared first so the user leaves at once even if the server call fails or
        // hangs.
        sairLocal(null)
        if (token != null) viewModelScope.launch { NativaApi.sair(token) }
    }

    /** Drops session + saved data and returns to login (optionally with a reason). */
    internal fun sairLocal(motivo: String?) {
        // Stops any code polling, otherwise a late confirmation could log the user back in.
        cancelarCodigo()
        prefs.clear()
        Library.configurarSessao(null, null)
        Epg.reset()
        source = null
        lastConfig = null
        perfis = emptyList()
        perfilAtual = null
        mostrarSeletorPerfil = false
        mostrarPainelAvisos = false
        // Null clears any earlier error; a reason is shown on the login screen.
        login.error = motivo
        state = UiState.Login
    }

    /** Episodes of an opened series, fetched lazily and cached when not empty. */
    suspend fun episodes(series: Item): List<Episode> {
        // Only non-empty results are cached, so an empty or failed load is retried on the next
        // open.
        episodeCache[series.key]?.let { return it }
        val loaded = source?.episodes(series).orEmpty()
        // Series metadata is filled before episodes so episode enrichment can use it.
        Metadata.enrich(series, source)
        val enriched = Metadata.enrichEpisodes(series, loaded)
        if (enriched.isNotEmpty()) episodeCache[series.key] = enriched
        return enriched
    }

    /** Metadata for the focus card of a movie (null on failure). */
    suspend fun movieInfo(movie: Item): MovieInfo? = runCatching { Metadata.enrich(movie, source) }.getOrNull()

    companion object {
        const val DEV_URL = "https://iptv-org.github.io/iptv/countries/br.m3u"
    }
}
