package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Only id and username lack defaults, so decoding fails without them; any other absent field takes
 * its default, such as planId "free" and level 1.
 */
@Serializable
data class User(
    val id: String,
    val email: String? = null,
    val username: String,
    val firstName: String = "",
    val lastName: String = "",
    val bio: String = "",
    val avatarUrl: String? = null,
    val coverUrl: String? = null,
    val accent: String = "#9B6CFF",
    val favoriteGameId: String? = null,
    val createdAt: Long = 0L,
    val planId: String = "free",
    val rank: Int = 0,
    val role: String = "",
    val level: Int = 1,
    val xp: Int = 0,
    val stats: UserStats = UserStats(),
    val badges: List<Badge> = emptyList(),
    val subscription: Subscription? = null,
    val leakTermsAcceptedAt: Long? = null,
    // Senha provisória dada pelo suporte: o servidor pede a troca.
    val mustChangePassword: Boolean = false,
    val isAdmin: Boolean = false
) {
    // Full name from the non-blank name parts, falling back to the username
    val displayName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
            .ifBlank { username }
}
