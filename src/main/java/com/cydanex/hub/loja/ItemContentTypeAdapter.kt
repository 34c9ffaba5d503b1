package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

/** contentType por índice das linhas do grid. */
class ItemContentTypeAdapter(
    private val contentType: (List<GameSummary>) -> Any?,
    private val items: List<List<GameSummary>>,
) : (Int) -> Any? {
    /**
     * The type is taken per row, so all games in a slice share it.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
