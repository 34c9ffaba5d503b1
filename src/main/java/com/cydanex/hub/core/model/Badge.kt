package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Selo do perfil; [at] é quando foi conquistado, se conhecido. */
@Serializable
data class Badge(
    val id: String,
    val title: String,
    val description: String,
    val at: Long? = null,
)
