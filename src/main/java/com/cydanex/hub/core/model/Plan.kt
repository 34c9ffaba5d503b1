/*
 * Holds one plan's identity, rank, price in cents, role, benefits and display settings as
 * serializable data.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes a plan, input may omit the fields that have defaults.
 */
@Serializable
data class Plan(
    val id: String,
    val name: String,
    val rank: Int,
    val priceCents: Int,
    val role: String,
    val tagline: String,
    val benefits: List<String>,
    val colorHex: String = "#9B6CFF",
    val highlight: Boolean = false,
    val periodDays: Int = 30,
)
