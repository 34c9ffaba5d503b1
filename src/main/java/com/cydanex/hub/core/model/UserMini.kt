/*
 * Compact serializable user record; missing fields default to no avatar, rank 0 and plan "free".
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserMini(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val rank: Int = 0,
    val planId: String = "free"
)
