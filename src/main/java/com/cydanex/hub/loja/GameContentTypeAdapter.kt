package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

/** contentType por índice da lista de jogos. */
class GameContentTypeAdapter(
    private val contentType: (GameSummary) -> Any?,
    private val items: List<GameSummary>,
) : (Int) -> Any? {
    /**
     * Passes the game at that index to contentType, whose result may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
