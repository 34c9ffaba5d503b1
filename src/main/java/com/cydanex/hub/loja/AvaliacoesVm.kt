/*
 * Loads a game's reviews page by page through Shadow.api.reviews and exposes the list, loading,
 * error and paging flags as Compose state. reload cancels any running job, clears the cursor and
 * fetches the first page. loadMore appends the next page from the saved cursor, but only when no
 * job is running and hasMore is true. onShow reloads only while at most one page has been loaded.
 */
package com.cydanex.hub.loja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class AvaliacoesVm(private val gameId: String) : ViewModel() {

    var items by mutableStateOf<List<Review>>(emptyList())
        private set

    var loading by mutableStateOf(true)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var hasMore by mutableStateOf(false)
        private set

    /**
     * Counts loaded pages: 0 before any success, 1 after a reset, then one more per appended page.
     */
    var pagina by mutableIntStateOf(0)
        private set

    private var cursor: String? = null
    private var job: Job? = null

    /** Não repete a busca com uma já no voo. */
    fun onShow() {
        if (job?.isActive == true) return
        // A list already extended past page one is kept as it is instead of being reloaded.
        if (pagina <= 1) reload()
    }

    fun reload() {
        job?.cancel()
        cursor = null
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
                val page = Shadow.api.reviews(gameId, if (reset) null else cursor)
                // junta as páginas sem repetir id
                items = if (reset) page.items
                else (items + page.items).distinctBy { it.id }
                cursor = page.nextCursor
                // Without the item check, an empty page that still carries a cursor would keep
                // loadMore fetching empty pages.
                hasMore = page.nextCursor != null && page.items.isNotEmpty()
                pagina = if (reset) 1 else pagina + 1
            } catch (e: CancellationException) {
                // Rethrown so that a job cancelled by reload is never shown as an error.
                throw e
            } catch (e: Throwable) {
                error = e.userMessage()
            } finally {
                // Um job cancelado pelo reload não desliga o loading da busca nova.
                if (isActive) loading = false
            }
        }
    }
}
