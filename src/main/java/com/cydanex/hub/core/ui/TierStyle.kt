package com.cydanex.hub.core.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Cores por tier.
 */
data class TierStyle(
    val rank: Int,
    val label: String,
    val role: String,
    val color: Color,
    val brush: Brush,
)
