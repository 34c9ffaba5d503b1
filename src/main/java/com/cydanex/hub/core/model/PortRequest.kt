/*
 * Holds one port request as an immutable record, with status defaulting to "enviado" and reply to
 * null.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, input may omit notes, status and reply, which then take their
 * defaults.
 */
@Serializable
data class PortRequest(
    val id: String,
    val gameTitle: String,
    val platform: String,
    val notes: String = "",
    val status: String = "enviado",
    val reply: String? = null,
    val createdAt: Long
)
