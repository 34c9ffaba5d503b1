package com.cydanex.hub.data

import kotlinx.serialization.Serializable

// Cobrança fake do modo demonstração.
@Serializable
data class DemoCobranca(
    val id: String,
    val userId: String,
    val planId: String,
    val amountCents: Int,
    val status: String = "pending",
    val createdAt: Long,
    val expiresAt: Long,
    val paidAt: Long? = null,
    val method: String = "pix",
)
