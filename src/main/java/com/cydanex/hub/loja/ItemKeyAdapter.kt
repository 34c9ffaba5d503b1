package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

/** Chave por índice das linhas do grid. */
class ItemKeyAdapter(
    private val key: (List<GameSummary>) -> Any,
    private val items: List<List<GameSummary>>,
) : (Int) -> Any {
    /**
     * The key function receives a whole row, so it must give one key per slice.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
