package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * One spec entry: a label and its value.
 */
@Serializable
data class Spec(
    val label: String,
    val value: String,
)
