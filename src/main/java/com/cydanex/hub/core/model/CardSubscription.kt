/*
 * Holds one card subscription as a serializable, value-compared record.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so absent checkoutUrl stays null.
 */
@Serializable
data class CardSubscription(
    val id: String,
    val planId: String,
    val amountCents: Int,
    val status: String,
    val checkoutUrl: String? = null,
    val payerEmail: String = "",
    val nextPaymentAt: Long? = null,
    val createdAt: Long = 0L
)
