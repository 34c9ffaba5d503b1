package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cydanex.hub.core.model.CommunityPost

// O que esta aba já mexeu, num processo só: a versão mais recente de cada postagem
// e as que foram apagadas, para a listagem seguinte não voltar atrás.
object ComunidadeMemoria {
    private var usuario: String? = null
    private val posts = mutableStateMapOf<String, CommunityPost>()

    var silenciado by mutableStateOf(false)
    private val apagadas = mutableStateMapOf<String, Boolean>()

    fun bindUser(userId: String?) {
        // Calling again with the same user keeps everything. Deleted ids are not cleared here.
        if (usuario != userId) {
            usuario = userId
            posts.clear()
            silenciado = false
        }
    }

    fun guardar(post: CommunityPost) {
        // A later version of the same id replaces the earlier one.
        posts[post.id] = post
    }

    fun guardar(lista: List<CommunityPost>) {
        for (p in lista) guardar(p)
    }

    /**
     * Falls back to the given post when no newer version is stored.
     */
    fun atual(post: CommunityPost): CommunityPost = posts[post.id] ?: post

    fun apagar(id: String) {
        apagadas[id] = true
    }

    fun apagada(id: String) = apagadas.containsKey(id)

    // Tira da listagem as postagens apagadas aqui e troca as demais pela versão guardada.
    fun emDia(lista: List<CommunityPost>): List<CommunityPost> =
        lista.filterNot { apagada(it.id) }.map { atual(it) }
}
