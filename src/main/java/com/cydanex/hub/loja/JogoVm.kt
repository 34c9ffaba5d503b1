/*
 * Holds Compose-observable state for one game's detail screen and refreshes it through Shadow.api.
 * The game detail starts from LojaCache when present, otherwise Loading. load cancels any earlier
 * refresh, then fetches the detail and stores it in LojaCache. Only after that succeeds does it
 * fetch recent reviews and community posts, and a failure in either leaves its previous value.
 */
package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Estado da tela de detalhe do jogo: detalhe, avaliações recentes e comunidade. */
class JogoVm(private val gameId: String) : ViewModel() {
    var game: Async<Game> by mutableStateOf(LojaCache.details[gameId]?.let { Async.Ok(it) } ?: Async.Loading)
        private set
    var recentes by mutableStateOf<List<Review>>(emptyList())
        private set
    var comunidade by mutableStateOf<CommunityPage?>(null)
        private set

    private var job: Job? = null

    fun load(userId: String?) {
        // LojaCache drops all cached details when userId differs from its current owner.
        LojaCache.bindUser(userId)
        ComunidadeMemoria.bindUser(userId)
        // Cancelling the previous job stops an older load from overwriting newer results.
        job?.cancel()
        if (game !is Async.Ok) game = Async.Loading
        job = viewModelScope.launch {
            // Crítico: o detalhe do jogo.
            try {
                val d = Shadow.api.game(gameId)
                LojaCache.details[gameId] = d
                game = Async.Ok(d)
            } catch (e: CancellationException) {
                // Rethrowing lets a cancel from a later load end this coroutine instead of
                // counting as a failure.
                throw e
            } catch (e: Throwable) {
                // Mantém o detalhe já em cache se a atualização falhar.
                if (game !is Async.Ok) game = Async.Err(e.userMessage())
                // Skips the review and community fetches when no fresh detail arrived.
                return@launch
            }
            // Consultivas: falha NÃO apaga a página.
            try {
                // Keeps only the first three reviews returned.
                recentes = Shadow.api.reviews(gameId).items.take(3)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
            try {
                val cp = Shadow.api.communityPosts(gameId, limit = 3)
                ComunidadeMemoria.guardar(cp.posts)
                ComunidadeMemoria.silenciado = cp.muted
                comunidade = cp
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
    }
}
