package com.cydanex.hub.core

/** Níveis (rank) da conta no cliente. */
object Ranks {
    const val FREE = 0

    const val SHADOW1 = 1

    /**
     * No rank 2 exists, so compare ranks numerically rather than as consecutive steps.
     */
    const val SHADOW3 = 3

    const val SHADOW4 = 4

    const val SHADOWLL = 5

    /** Canal → rank mínimo. Canal desconhecido → FREE. */
    fun forChannel(channel: String): Int = when (channel) {
        "alpha" -> SHADOW4
        "beta" -> SHADOW3
        else -> FREE
    }
}
