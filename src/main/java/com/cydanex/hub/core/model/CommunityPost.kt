package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * A community post; [parentId] links a reply to the post it answers.
 */
@Serializable data class CommunityPost(
    val id: String,
    val gameId: String = "",
    val parentId: String? = null,
    val text: String = "",
    val createdAt: Long = 0,
    val author: UserMini = UserMini("", "", ""),
    val official: Boolean = false,
    val pinned: Boolean = false,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val replyCount: Int = 0,
    val mine: Boolean = false,
)
