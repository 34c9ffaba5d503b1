/*
 * Serializable model grouping one community post with its replies, which default to none.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CommunityThread(
    val post: CommunityPost,
    val replies: List<CommunityPost> = emptyList(),
)
