package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Alteração do perfil: só vão os campos que mudaram; null fica como está. */
@Serializable
data class ProfilePatch(
    val firstName: String? = null,
    val lastName: String? = null,
    val username: String? = null,
    val bio: String? = null,
    val accent: String? = null,
    val favoriteGameId: String? = null,
)
