/*
 * Holds one game's catalog listing as an immutable serializable record of identity, display text,
 * artwork URLs, install package, rating, version, timestamps, size, channels, minimum rank and
 * featuring flags.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; id, title, coverUrl, bannerUrl and packageName
 * must be present or decoding fails.
 */
@Serializable
data class GameSummary(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val tag: String = "",
    val genre: String = "",
    val coverUrl: String,
    val bannerUrl: String,
    val packageName: String,
    val status: String = "disponivel",
    val ratingAvg: Float = 0f,
    val ratingCount: Int = 0,
    val latestVersion: String = "",
    val updatedAt: Long = 0L,
    val updatedVersion: String = "",
    val updatedCode: Long = 0L,
    val createdAt: Long = 0L,
    val sizeBytes: Long = 0L,
    val channels: List<String> = listOf("public"),
    val minRank: Int = 0,
    val featured: Boolean = false,
    val featuredLabel: String = "",
    val pinned: Boolean = false,
    val hasDataLinks: Boolean = false,
)
