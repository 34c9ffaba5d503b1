package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CatalogoVm : ViewModel() {
    /**
     * Start from the cached catalogue when there is one, so the screen opens on the list instead
     * of Loading.
     */
    var games by mutableStateOf<Async<List<GameSummary>>>(
        LojaCache.games?.let { Async.Ok(it) } ?: Async.Loading,
    )
        private set
    var config by mutableStateOf(LojaCache.config)
        private set
    var refreshing by mutableStateOf(false)
        private set
    /** Busca e categoria (gênero) aplicadas sobre o catálogo carregado; vazias = sem filtro. */
    var busca by mutableStateOf("")
        private set
    var categoria by mutableStateOf("")
        private set
    private var job: Job? = null
    // Detalhes já pedidos, para não repetir.
    private val detailJobs = HashSet<String>()

    fun load(pull: Boolean = false) {
        // Only one load runs at a time. A call while one is active is dropped, even a pull.
        if (job?.isActive == true) return
        // A list already on screen stays visible during a refresh. Only an empty screen shows
        // Loading.
        if (games !is Async.Ok) games = Async.Loading
        refreshing = pull
        job = viewModelScope.launch {
            try {
                val fresh = Shadow.api.games()
                LojaCache.games = fresh
                games = Async.Ok(fresh)
            } catch (e: CancellationException) {
                // Cancellation must propagate so the coroutine stops. Otherwise it would be shown
                // as an error.
                throw e
            } catch (e: Throwable) {
                // Com um catálogo já na tela, a falha só vira aviso se o usuário puxou.
                if (games is Async.Ok) {
                    if (pull) Shadow.toast(e.userMessage())
                } else {
                    games = Async.Err(e.userMessage())
                }
            } finally {
                // Cleared on success and failure alike, before the config request, so the spinner
                // never waits on it.
                refreshing = false
            }
            // Config is requested even when the catalogue failed.
            try {
                config = Shadow.api.config().also { LojaCache.config = it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Sem configuração nova, fica a que já estava.
            }
        }
    }

    fun aplicarBusca(texto: String) {
        busca = texto
    }

    /** Tocar a categoria já marcada a desmarca. */
    fun aplicarCategoria(c: String) {
        categoria = if (c == categoria) "" else c
    }

    /** O jogo passa pela categoria e pela busca (no título, subtítulo ou gênero)? */
    fun combina(g: GameSummary): Boolean =
        (categoria.isEmpty() || g.genre == categoria) &&
            listOf(g.title, g.subtitle, g.genre).any { it.contains(busca.trim(), ignoreCase = true) }

    fun ensureDetail(gameId: String) {
        // add returns false for an id already pending, so each game has at most one request in
        // flight.
        if (gameId in LojaCache.details || !detailJobs.add(gameId)) return
        viewModelScope.launch {
            try {
                LojaCache.details[gameId] = Shadow.api.game(gameId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Libera o jogo para um novo pedido depois.
                detailJobs.remove(gameId)
            }
        }
    }
}
