package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Resposta de login e cadastro: token da sessão + usuário. */
@Serializable
data class AuthResult(
    val token: String,
    val user: User,
)
