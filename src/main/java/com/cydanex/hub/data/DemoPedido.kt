package com.cydanex.hub.data

import kotlinx.serialization.Serializable

/**
 * Um pedido de jogo: [gameTitle] (o jogo pedido), [platform] (a plataforma pedida) e [notes]
 * (observações opcionais, vazias por padrão).
 * [createdAt] é o momento da criação, em epoch-ms.
 */
@Serializable
data class DemoPedido(
    val id: String,
    val userId: String,
    val gameTitle: String,
    val platform: String,
    val notes: String = "",
    val createdAt: Long,
)
