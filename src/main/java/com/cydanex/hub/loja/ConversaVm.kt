package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.model.CommunityThread
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A conversa de um tópico: o post que a abre e as respostas. Estende
 * [MuralVm] para reagir e apagar no lugar.
 */
class ConversaVm(private val postId: String) : MuralVm() {

    var estado: Async<CommunityThread> by mutableStateOf(Async.Loading)
        private set

    private var job: Job? = null

    fun load(userId: String?) {
        // Liga a memória da comunidade à conta atual.
        ComunidadeMemoria.bindUser(userId)
        // Cancels an earlier load so an older, slower response can't overwrite the newer result.
        job?.cancel()
        // O spinner só cobre o primeiro carregamento.
        if (estado !is Async.Ok) estado = Async.Loading
        job = viewModelScope.launch {
            try {
                val thread = Shadow.api.communityThread(postId)
                ComunidadeMemoria.guardar(thread.post)
                ComunidadeMemoria.guardar(thread.replies)
                estado = Async.Ok(thread)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled load never shows up as an error.
                throw e
            } catch (e: Throwable) {
                // Com a conversa já na tela, uma falha ao atualizar não a
                // troca pela tela de erro.
                if (estado !is Async.Ok) estado = Async.Err(e.userMessage())
            }
        }
    }

    /** Responde ao post que abre a conversa. */
    fun responder(texto: String, feito: () -> Unit) {
        val t = texto.trim()
        // A reply needs the loaded thread for its gameId, so before the thread loads this does
        // nothing.
        val conversa = (estado as? Async.Ok)?.data ?: return
        // enviando blocks a second send while one is still in progress.
        if (enviando || t.isEmpty()) return
        if (!temConta("Entre na sua conta para responder.")) return
        enviando = true
        viewModelScope.launch {
            try {
                // A resposta entra na lista sem recarregar a conversa.
                val nova = Shadow.api.postCommunity(conversa.post.gameId, t, postId)
                ComunidadeMemoria.guardar(nova)
                // Relê o estado: ele pode ter mudado enquanto a resposta era
                // enviada.
                val atual = (estado as? Async.Ok)?.data ?: conversa
                val respostas =
                    (atual.replies + nova).distinctBy { it.id }
                estado = Async.Ok(atual.copy(replies = respostas))
                // Mantém a contagem de respostas do tópico em dia.
                val postAtual = ComunidadeMemoria.atual(atual.post)
                ComunidadeMemoria.guardar(
                    postAtual.copy(replyCount = postAtual.replyCount + 1),
                )
                feito()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                falhou(e)
            } finally {
                // Reset in finally so a failure or cancellation doesn't leave sending locked.
                enviando = false
            }
        }
    }

    override fun aoApagar(post: CommunityPost) {
        // Só apagar uma resposta mexe na contagem do tópico.
        if (post.parentId == null) return
        val conversa = (estado as? Async.Ok)?.data ?: return
        val postAtual = ComunidadeMemoria.atual(conversa.post)
        ComunidadeMemoria.guardar(
            postAtual.copy(replyCount = (postAtual.replyCount - 1).coerceAtLeast(0)),
        )
    }
}
