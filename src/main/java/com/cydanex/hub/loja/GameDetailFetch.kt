package com.cydanex.hub.loja

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Game

// Lê o jogo do cache; se não estiver lá, busca na API e guarda.
internal suspend fun fetchGameDetail(gameId: String): Game {
    // A cache hit returns with no network call. If the API throws, nothing is cached.
    LojaCache.details[gameId]?.let { return it }
    val detail = Shadow.api.game(gameId)
    LojaCache.details[gameId] = detail
    return detail
}
