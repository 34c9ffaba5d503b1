/*
 * Serializable record of a reported bug that links a user and a game.
 */
package com.cydanex.hub.data

import kotlinx.serialization.Serializable

/**
 * On decoding, fields with defaults may be absent from the input, but createdAt and the other
 * fields without defaults must be present.
 */
@Serializable
data class DemoBug(
    val id: String,
    val userId: String,
    val gameId: String,
    val title: String,
    val description: String,
    val versionName: String = "",
    val device: String = "",
    val logArquivo: String? = null,
    val capturaArquivo: String? = null,
    val createdAt: Long
)
