package com.cydanex.hub.data

import kotlin.comparisons.compareValues

/**
 * A avaliação alterada mais recentemente primeiro: vale a data de atualização e, sem ela, a de criação.
 */
class AvaliacaoRecente : Comparator<DemoAvaliacao> {
    /**
     * Elvis falls back to createdAt, and b before a gives descending order.
     */
    override fun compare(a: DemoAvaliacao, b: DemoAvaliacao) =
        compareValues(b.updatedAt ?: b.createdAt, a.updatedAt ?: a.createdAt)
}
