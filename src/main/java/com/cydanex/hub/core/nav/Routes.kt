/*
 * Builds the string routes used for navigation. The constants are patterns with {placeholders} for
 * registering destinations, and each builder function fills the matching pattern with real values,
 * so a pattern and its builder must change together. Only comunidadeConversa and the log query in
 * bug pass values through Uri.encode. Other ids are inserted as given.
 */
package com.cydanex.hub.core.nav

import android.net.Uri

/** Rotas de navegação centralizadas. */
object Routes {
    const val ENTRAR = "entrar"
    const val CADASTRO = "cadastro"
    const val LOJA = "loja"
    const val BIBLIOTECA = "biblioteca"
    const val PLANOS = "planos"
    const val PERFIL = "perfil"
    const val PEDIDO_PORT = "pedido-port"
    const val MEUS_BUGS = "meus-bugs"
    const val AJUSTES = "ajustes"
    const val EDITAR_PERFIL = "perfil/editar"
    const val JOGO = "jogo/{id}"
    const val COMUNIDADE = "jogo/{id}/comunidade"
    const val COMUNIDADE_CONVERSA = "comunidade/{postId}"
    /**
     * log is an optional query parameter. bug("7") gives "jogo/7/bug", and bug("7", uri) appends
     * "?log=" plus the encoded uri.
     */
    const val BUG = "jogo/{id}/bug?log={log}"
    const val AVALIAR = "jogo/{id}/avaliar"
    const val AVALIACOES = "jogo/{id}/avaliacoes"
    const val USUARIO = "usuario/{id}"
    const val CHECKOUT = "checkout/{planId}"
    const val TERMOS = "termos-vazamento"

    fun jogo(id: String) = "jogo/$id"
    fun comunidade(id: String) = "jogo/$id/comunidade"
    fun comunidadeConversa(postId: String) = "comunidade/${Uri.encode(postId)}"
    fun bug(id: String, logUri: String? = null) =
        "jogo/$id/bug" + (logUri?.let { "?log=${Uri.encode(it)}" } ?: "")
    fun avaliar(id: String) = "jogo/$id/avaliar"
    fun avaliacoes(id: String) = "jogo/$id/avaliacoes"
    fun usuario(id: String) = "usuario/$id"
    fun checkout(planId: String) = "checkout/$planId"

    /** Rotas das abas. */
    val TABS = listOf(LOJA, BIBLIOTECA, PLANOS, PERFIL)
}
