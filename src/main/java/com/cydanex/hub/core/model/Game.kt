/*
 * Holds one catalogue entry as an immutable value that kotlinx.serialization can encode and
 * decode, nesting specs, releases, data links, a rating summary and an optional Review.
 */
package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Only id, title, coverUrl, bannerUrl and packageName lack defaults, so decoding fails if any is
 * missing; every other field falls back to empty text or lists, null, zero, or a fixed string.
 */
@Serializable
data class Game(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val tag: String = "",
    val genre: String = "",
    val developer: String = "Nimbus Games",
    val originalPlatform: String = "",
    val coverUrl: String,
    val bannerUrl: String,
    val trailerUrl: String? = null,
    val screenshots: List<String> = emptyList(),
    val packageName: String,
    val status: String = "disponivel",
    val description: String = "",
    val highlights: List<String> = emptyList(),
    val requirementsMin: List<Spec> = emptyList(),
    val requirementsRec: List<Spec> = emptyList(),
    val notes: List<String> = emptyList(),
    val releases: List<Release> = emptyList(),
    val dataLinks: List<DataLink> = emptyList(),
    val rating: RatingSummary = RatingSummary(),
    val myReview: Review? = null,
    val updatedAt: Long = 0L,
)
