package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

/** Chave por índice da lista de jogos. */
class GameKeyAdapter(
    private val key: (GameSummary) -> Any,
    private val items: List<GameSummary>,
) : (Int) -> Any {
    /**
     * The index must be within items, otherwise it throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
