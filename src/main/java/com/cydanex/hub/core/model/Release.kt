package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * A single release entry: its channel, minimum rank, version and flags.
 */
@Serializable
data class Release(
    val id: String,
    val channel: String = "public",
    val minRank: Int = 0,
    val versionName: String,
    val versionCode: Long,
    val sizeBytes: Long = 0,
    val notes: String = "",
    val publishedAt: Long = 0,
    val sealed: Boolean = false,
    val external: Boolean = false,
    val hasData: Boolean = false,
    val gate: Boolean = false,
)
