package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Nota de um jogo: média, total e contagem por estrela (1 a 5). */
@Serializable
data class RatingSummary(
    val avg: Float = 0f,
    val count: Int = 0,
    val histogram: List<Int> = emptyList(),
)
