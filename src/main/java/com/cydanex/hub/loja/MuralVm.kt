package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.ui.userMessage
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Ações de um post do mural comuns às telas que o mostram: curtir
 * (otimista), apagar e denunciar. O hook [aoApagar] roda depois do sucesso
 * do servidor, antes da notificação.
 */
abstract class MuralVm : ViewModel() {
    /** Erro de "entre na sua conta" leva a tela pro login. */
    var irParaLogin by mutableStateOf(false)
    var enviando by mutableStateOf(false)
        protected set

    /** Curtidas e deleções em curso, anti-toque-duplo. */
    private val curtindo = HashSet<String>()
    private val apagando = HashSet<String>()

    /**
     * Erros conhecidos da comunidade viram efeito (login volta pro app;
     * silenciamento para tudo) e o resto vira mensagem legível — nunca erro
     * cru.
     */
    protected fun falhou(e: Throwable) {
        // Both codes are checked independently, and the toast below is shown for every error,
        // including these.
        if (e is ApiException) {
            if (e.code == "auth_required") irParaLogin = true
            if (e.code == "community_muted") ComunidadeMemoria.silenciado = true
        }
        Shadow.toast(e.userMessage())
    }

    /** Sem conta, avisa e oferece o login em vez de seguir. */
    protected fun temConta(mensagem: String): Boolean {
        if (Shadow.session.isLoggedIn) return true
        Shadow.toast(mensagem)
        irParaLogin = true
        return false
    }

    fun curtir(post: CommunityPost) {
        if (!temConta("Entre na sua conta para curtir.")) return
        // add returns false while this post already has a like in flight, so repeated taps are
        // dropped until finally removes the id.
        if (!curtindo.add(post.id)) return
        // Otimista no ComunidadeMemoria; o servidor confirma o total e o
        // estado. Erro reverte ao que era antes e classifica o erro.
        val antes = ComunidadeMemoria.atual(post)
        val novaCurtida = !antes.likedByMe
        // The count moves one step toward the new state and never goes below 0, so unliking at 0
        // stays 0.
        ComunidadeMemoria.guardar(antes.copy(
            likes = (antes.likes + if (novaCurtida) 1 else -1).coerceAtLeast(0),
            likedByMe = novaCurtida,
        ))
        viewModelScope.launch {
            try {
                // Sends the target state computed before launch.
                val a = Shadow.api.likeCommunity(post.id, novaCurtida)
                // Reads the current entry again so fields changed meanwhile survive. Only likes
                // and likedByMe come from the reply.
                ComunidadeMemoria.guardar(
                    ComunidadeMemoria.atual(post).copy(likes = a.likes, likedByMe = a.likedByMe)
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is neither reverted nor shown as an error.
                throw e
            } catch (e: Throwable) {
                // Restores only the two fields saved in antes, on top of the current entry.
                ComunidadeMemoria.guardar(
                    ComunidadeMemoria.atual(post)
                        .copy(likes = antes.likes, likedByMe = antes.likedByMe)
                )
                falhou(e)
            } finally {
                curtindo.remove(post.id)
            }
        }
    }

    fun apagar(post: CommunityPost) {
        // A second delete of the same post is ignored while the first is running.
        if (!apagando.add(post.id)) return
        viewModelScope.launch {
            try {
                Shadow.api.deleteCommunity(post.id)
                // Local removal happens only after the server call returns. On failure the post
                // stays in ComunidadeMemoria.
                ComunidadeMemoria.apagar(post.id)
                aoApagar(post)
                Shadow.toast("Mensagem apagada.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                falhou(e)
            } finally {
                apagando.remove(post.id)
            }
        }
    }

    /**
     * Limpeza local depois do apagar dar certo no servidor e antes da
     * notificação de confirmação: o ComunidadeMemoria já removeu o post;
     * telas com estado paralelo reagem aqui.
     */
    protected open fun aoApagar(post: CommunityPost) {}

    fun denunciar(post: CommunityPost, motivo: String) {
        if (!temConta("Entre na sua conta para denunciar.")) return
        viewModelScope.launch {
            try {
                // A blank or whitespace-only reason is sent as null.
                Shadow.api.reportCommunity(post.id, motivo.trim().takeIf { it.isNotEmpty() })
                Shadow.toast("Denúncia enviada. Obrigado por avisar.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                falhou(e)
            }
        }
    }
}
