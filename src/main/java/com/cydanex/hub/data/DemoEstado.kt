/*
 * Bundles six demo-data collections into one value that kotlinx.serialization can save and load.
 */
package com.cydanex.hub.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to empty, so keys missing from decoded input become empty lists or maps.
 */
@Serializable
data class DemoEstado(
    val usuarios: List<DemoUsuario> = emptyList(),
    val tokens: Map<String, String> = emptyMap(),
    val cobrancas: List<DemoCobranca> = emptyList(),
    val avaliacoes: List<DemoAvaliacao> = emptyList(),
    val bugs: List<DemoBug> = emptyList(),
    val pedidos: List<DemoPedido> = emptyList()
)
