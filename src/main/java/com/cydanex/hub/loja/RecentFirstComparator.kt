package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

/** Ordena "mais recentes em cima" (max(updatedAt, createdAt) desc). */
class RecentFirstComparator : Comparator<GameSummary> {
    /**
     * Each game sorts by the later of its two timestamps. For example, updated 5 and created 9
     * sorts as 9.
     */
    override fun compare(o1: GameSummary, o2: GameSummary): Int =
        o2.updatedAt.coerceAtLeast(o2.createdAt).compareTo(o1.updatedAt.coerceAtLeast(o1.createdAt))
}
