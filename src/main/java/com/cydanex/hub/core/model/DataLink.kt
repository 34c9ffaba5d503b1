/*
 * Serializable link with a required label and URL; the description and byte size are optional.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DataLink(
    val label: String,
    val description: String = "",
    val sizeBytes: Long = 0,
    val url: String,
)
