/*
 * Orders messages newest first by their creation date.
 */
package com.cydanex.hub.data

import kotlin.comparisons.compareValues

/** Mensagens mais recentes primeiro. */
internal class MensagemMaisRecente : Comparator<DemoApi.DemoMensagem> {
    /**
     * Passing b before a reverses the usual ascending order.
     */
    override fun compare(a: DemoApi.DemoMensagem, b: DemoApi.DemoMensagem) = compareValues(b.createdAt, a.createdAt)
}
