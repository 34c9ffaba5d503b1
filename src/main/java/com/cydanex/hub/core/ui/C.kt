package com.cydanex.hub.core.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Paleta de cores do Shadow Hub. */
object C {
    /**
     * ARGB literals: the leading FF makes every palette color fully opaque.
     */
    val Bg = Color(0xFF07090F)
    val Bg2 = Color(0xFF0D111B)
    val Panel = Color(0xFF121827)
    val PanelHi = Color(0xFF182036)
    val Line = Color(0xFF1F2740)
    val Line2 = Color(0xFF2B3554)

    val Fg = Color(0xFFE8ECF7)
    val Muted = Color(0xFF8D97B8)
    val Dim = Color(0xFF5A6485)

    val Accent = Color(0xFF9B6CFF)
    val Accent2 = Color(0xFF5EE6FF)
    val Hot = Color(0xFFFF4FA3)
    val Ok = Color(0xFF43E08A)
    val Warn = Color(0xFFFFB648)
    val Danger = Color(0xFFFF5470)

    val Gold = Color(0xFFFFD23F)
    val Eye = Color(0xFFFF2A4D)

    /**
     * This getter builds a new Brush on every read. The gradient runs left to right across
     * whatever bounds it is drawn in.
     */
    val brandBrush: Brush
        get() = Brush.horizontalGradient(
            listOf(Color(0xFF7B4DFF), Color(0xFFC04DFF), Hot)
        )
    val goldBrush: Brush
        get() = Brush.horizontalGradient(
            listOf(Color(0xFFFFE27A), Gold, Color(0xFFFF9F2E))
        )
}
