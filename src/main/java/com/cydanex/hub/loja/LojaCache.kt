package com.cydanex.hub.loja

import androidx.compose.runtime.mutableStateMapOf
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.GameSummary

/** Cache em memória da sessão da loja. */
object LojaCache {
    var config: AppConfig? = null
    var games: List<GameSummary>? = null

    /** Detalhes consultados na sessão, observáveis pelo Compose. Sem disco. */
    val details = mutableStateMapOf<String, Game>()

    /** Dono desta sessão: ao trocar de usuário, os detalhes são descartados. */
    private var owner: String? = null
    /**
     * Clears only when the owner differs; null counts as an owner. Config and the game list are
     * never cleared here.
     */
    fun bindUser(id: String?) {
        if (owner != id) {
            owner = id
            details.clear()
        }
    }

    /** Código mais recente do jogo em cache para o rank; 0 se o detalhe não estiver carregado. */
    fun latestCode(gameId: String, rank: Int): Long =
        details[gameId]?.latestCodeFor(rank) ?: 0L
}
