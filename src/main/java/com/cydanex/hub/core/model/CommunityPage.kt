package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Página de posts. */
@Serializable
data class CommunityPage(
    val posts: List<CommunityPost> = emptyList(),
    val nextBefore: Long? = null,
    val total: Int = 0,
    val muted: Boolean = false,
)
