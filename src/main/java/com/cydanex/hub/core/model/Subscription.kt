/*
 * Serializable value record of a subscription's plan, rank, status, timing and revocation reason.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as a free, rank-0, "none" subscription.
 */
@Serializable
data class Subscription(
    val planId: String = "free",
    val rank: Int = 0,
    val status: String = "none",
    val startedAt: Long? = null,
    val expiresAt: Long? = null,
    val revokedReason: String? = null,
)
