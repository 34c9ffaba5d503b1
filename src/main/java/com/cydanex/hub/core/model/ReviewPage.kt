package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * One page of reviews. [nextCursor] is optional and defaults to `null`.
 */
@Serializable
data class ReviewPage(
    val items: List<Review>,
    val nextCursor: String? = null,
)
