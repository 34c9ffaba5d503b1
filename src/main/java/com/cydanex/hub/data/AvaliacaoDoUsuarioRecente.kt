package com.cydanex.hub.data

import kotlin.comparisons.compareValues

/** Avaliações do próprio usuário, mais recentes primeiro. Atualizada volta para o topo. */
class AvaliacaoDoUsuarioRecente : Comparator<DemoAvaliacao> {
    /**
     * A fresh updatedAt outranks older creation dates, so an edited review rises.
     */
    override fun compare(a: DemoAvaliacao, b: DemoAvaliacao) =
        compareValues(b.updatedAt ?: b.createdAt, a.updatedAt ?: a.createdAt)
}
