/*
 * Serializable user counters, each defaulting to zero when absent from input.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserStats(
    val reviews: Int = 0,
    val bugs: Int = 0,
    val bugsFixed: Int = 0,
    val downloads: Int = 0
)
