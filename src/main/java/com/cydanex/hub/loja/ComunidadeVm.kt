/*
 * Holds one game's community wall and loads it page by page from Shadow.api.communityPosts,
 * passing the cursor from each page as the next request's `before`. onShow, reload and loadMore
 * all go through fetch, which keeps one job: reload cancels it first, while onShow and loadMore
 * return early while it is active. Each page's posts and muted flag are also handed to
 * ComunidadeMemoria. enviar inserts the created post locally instead of refetching, and aoApagar
 * keeps total in step with deletions.
 */
package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Mural da comunidade de um jogo, paginado por `nextBefore`. */
class ComunidadeVm(private val gameId: String) : MuralVm() {
    var items by mutableStateOf<List<CommunityPost>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var hasMore by mutableStateOf(false); private set
    var total by mutableIntStateOf(0); private set

    /**
     * Cursor for the next older page; null requests the newest page.
     */
    private var nextBefore: Long? = null
    /**
     * Pages loaded since the last reset: 0 before any success, 1 right after a reset.
     */
    var pagina by mutableIntStateOf(0); private set
    private var job: Job? = null
    /**
     * Starts null, so a first onShow with a null userId counts as the same owner.
     */
    private var dono: String? = null

    /** Se o dono mudou e já havia páginas carregadas, recarrega na hora.
     *  Mesmo dono: nada a fazer se já há busca em andamento; senão recarrega
     *  enquanto só a primeira página (ou nenhuma) foi carregada. */
    fun onShow(userId: String?) {
        ComunidadeMemoria.bindUser(userId)
        val trocouDono = dono != userId
        dono = userId
        // Example: the user changes with pagina 3, so the list reloads at once even during a
        // fetch, because reload cancels that job.
        if (trocouDono && pagina > 0) { reload(); return }
        if (job?.isActive == true) return
        if (pagina <= 1) reload()
    }

    fun reload() {
        job?.cancel()
        nextBefore = null
        fetch(reset = true)
    }

    fun loadMore() {
        if (job?.isActive == true || !hasMore) return
        fetch(reset = false)
    }

    private fun fetch(reset: Boolean) {
        loading = true
        error = null
        job = viewModelScope.launch {
            try {
                val p = Shadow.api.communityPosts(gameId, if (reset) null else nextBefore)
                ComunidadeMemoria.guardar(p.posts)
                ComunidadeMemoria.silenciado = p.muted
                // distinctBy keeps the first occurrence, so a post repeated across pages stays in
                // its earlier position.
                items = if (reset) p.posts else (items + p.posts).distinctBy { it.id }
                nextBefore = p.nextBefore
                // An empty page ends paging even when the server still sends a cursor.
                hasMore = p.nextBefore != null && p.posts.isNotEmpty()
                total = p.total
                pagina = if (reset) 1 else pagina + 1
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e.userMessage()
            } finally {
                // Um job cancelado pelo reload não desliga o loading da busca nova.
                if (isActive) loading = false
            }
        }
    }

    fun enviar(texto: String, feito: () -> Unit) {
        val t = texto.trim()
        if (enviando || t.isEmpty()) return
        if (!temConta("Entre na sua conta para escrever na comunidade.")) return
        enviando = true
        viewModelScope.launch {
            try {
                val nova = Shadow.api.postCommunity(gameId, t)
                ComunidadeMemoria.guardar(nova)
                val atuais = items
                // O post novo entra logo abaixo do bloco de fixados do topo.
                val grupoFixado = atuais.takeWhile { it.pinned }
                // Example: [P1 pinned, P2 pinned, A, B] becomes [P1, P2, nova, A, B].
                items = (grupoFixado + nova + atuais.drop(grupoFixado.size)).distinctBy { it.id }
                total += 1
                feito()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                falhou(e)
            } finally { enviando = false }
        }
    }

    override fun aoApagar(post: CommunityPost) {
        // Clamped so extra deletions never push the counter below zero.
        total = (total - 1).coerceAtLeast(0)
    }
}
