/*
 * Serializable record of one download entry: kind, label and URL.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding accept entries missing any key.
 */
@Serializable
data class DownloadPart(
    val kind: String = "",
    val label: String = "",
    val url: String = ""
)
