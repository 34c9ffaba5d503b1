/*
 * Holds one user's star rating and text for a game, with optional version, edit time and developer
 * reply, as a serializable value.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class Review(
    val id: String,
    val gameId: String,
    val user: UserMini,
    val stars: Int,
    val text: String = "",
    val versionName: String? = null,
    val createdAt: Long,
    val updatedAt: Long? = null,
    val mine: Boolean = false,
    val devReply: String? = null          // resposta do desenvolvedor
)
