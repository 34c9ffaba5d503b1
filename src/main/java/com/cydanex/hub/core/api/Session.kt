/*
 * Holds the auth token and the current user, which can be observed as a StateFlow.
 */
package com.cydanex.hub.core.api

import com.cydanex.hub.core.model.User
import kotlinx.coroutines.flow.StateFlow

interface Session {
    val user: StateFlow<User?>

    val token: String?

    fun setAuth(
        token: String,
        user: User
    )

    fun updateUser(user: User)

    fun clear()

    /**
     * Depends on the user alone; the token is not checked.
     */
    val isLoggedIn get() = user.value != null
}
