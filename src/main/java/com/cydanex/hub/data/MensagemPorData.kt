package com.cydanex.hub.data

import kotlin.comparisons.compareValues

/** Mensagens em ordem cronológica, mais antigas primeiro. */
internal class MensagemPorData : Comparator<DemoApi.DemoMensagem> {
    /**
     * Ascending order. Swapping a and b gives the newest-first order.
     */
    override fun compare(a: DemoApi.DemoMensagem, b: DemoApi.DemoMensagem) = compareValues(a.createdAt, b.createdAt)
}
