/*
 * Asks the view model for details of every listed game, one call per id. An empty list makes no
 * calls.
 */
package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

internal fun ensureDetails(noAparelho: List<GameSummary>, vm: CatalogoVm) {
    noAparelho.forEach { vm.ensureDetail(it.id) }
}
