/*
 * Holds one user's star count and optional text for a game, serializable with
 * kotlinx.serialization.
 */
package com.cydanex.hub.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults (text, versionName, updatedAt) may be absent from input when decoded.
 */
@Serializable
data class DemoAvaliacao(
    val id: String,
    val gameId: String,
    val userId: String,
    val stars: Int,
    val text: String = "",
    val versionName: String? = null,
    val createdAt: Long,
    val updatedAt: Long? = null
)
