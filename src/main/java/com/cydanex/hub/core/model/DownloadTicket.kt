package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/** Describes a downloadable APK for one specific version. */
@Serializable
data class DownloadTicket(
    /** URL of the APK itself. */
    val url: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String? = null,
    val versionName: String,
    val versionCode: Long,
    val sealed: Boolean = false,
    val externalUrl: String? = null,
    /** Split-APK parts. */
    val parts: List<DownloadPart> = emptyList(),
    val gateUrl: String? = null,
)
