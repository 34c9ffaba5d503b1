/*
 * Holds one payment charge as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class Charge(
    val id: String,
    val planId: String,
    val amountCents: Int,
    val status: String,
    val pixCode: String = "",
    val qrBase64: String? = null,
    val createdAt: Long,
    val expiresAt: Long,
    val paidAt: Long? = null,
    val method: String = "pix",
    val checkoutUrl: String? = null
)
