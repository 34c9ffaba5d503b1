/*
 * Defines the fixed colors of the dark theme, grouped as backgrounds and lines, text tones,
 * accents and status colors, and gold. It also defines two horizontal gradient brushes.
 */
package com.cydanex.hub.core.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Paleta de cores do Shadow Hub. */
object C {
    val bg = Color(0xFF07090F)
    val bg2 = Color(0xFF0D111B)
    val panel = Color(0xFF121827)
    val panelHi = Color(0xFF182036)
    val line = Color(0xFF1F2740)
    val line2 = Color(0xFF2B3554)

    val fg = Color(0xFFE8ECF7)
    val muted = Color(0xFF8D97B8)
    val dim = Color(0xFF5A6485)
    val onMuted = Color(0xFFB3BBD6)

    val accent = Color(0xFF9B6CFF)
    val accentDeep = Color(0xFF4B2DB3)
    val accent2 = Color(0xFF5EE6FF)
    val hot = Color(0xFFFF4FA3)
    val ok = Color(0xFF43E08A)
    val warn = Color(0xFFFFB648)
    val danger = Color(0xFFFF5470)

    val gold = Color(0xFFFFD23F)
    val eye = Color(0xFFFF2A4D)

    /**
     * This is a getter, so each read builds a new Brush. The gradient runs through two literal
     * purples and ends on hot. goldBrush below follows the same pattern with gold in the middle.
     */
    val brandBrush: Brush
        get() = Brush.horizontalGradient(
            listOf(Color(0xFF7B4DFF), Color(0xFFC04DFF), hot)
        )
    val goldBrush: Brush
        get() = Brush.horizontalGradient(
            listOf(Color(0xFFFFE27A), gold, Color(0xFFFF9F2E))
        )
}
