package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Contagem de likes + estado. */
@Serializable
data class CommunityLike(val likes: Int = 0, val likedByMe: Boolean = false)
