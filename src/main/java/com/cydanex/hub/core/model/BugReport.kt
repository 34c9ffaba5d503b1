/*
 * Holds one bug report about a game as an immutable, serializable value; only id, gameId, title,
 * description and createdAt lack defaults.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * On decoding, kotlinx.serialization fills any absent field that has a default, so screenshotUrl
 * and devReply become null when missing.
 */
@Serializable
data class BugReport(
    val id: String,
    val gameId: String,
    val gameTitle: String = "",
    val title: String,
    val description: String,
    val status: String = "aberto",
    val versionName: String = "",
    val device: String = "",
    val hasLog: Boolean = false,
    val screenshotUrl: String? = null,
    val devReply: String? = null,
    val createdAt: Long,
)
