package com.cydanex.hub.core.api

/**
 * Payload do "Reportar bug"; log e screenshot são anexos opcionais.
 */
class BugDraft(
    val gameId: String,
    val title: String,
    val description: String,
    val versionName: String,
    val device: String,
    val log: Upload? = null,
    val screenshot: Upload? = null
)
