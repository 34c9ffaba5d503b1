/*
 * Holds the app's named text styles. Each one is a complete TextStyle with color, size, weight,
 * family and usually a line height, built from Fonts and the C palette. ShadowTheme maps several
 * of them onto Material typography slots, so a change here also changes Material components.
 */
package com.cydanex.hub.core.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Type scale:
 *   hero       → 34sp / 36sp  @ 700, -0.01em
 *   h1         → 26sp / 30sp  @ 700
 *   h2         → 20sp / 24sp  @ 600
 *   h3         → 16sp / 20sp  @ 600
 *   body       → 15sp / 22sp
 *   small/muted→ 13sp
 *   label      → 14sp / 700
 */
object T {
    val hero = TextStyle(color = C.fg, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.Display, letterSpacing = (-0.01).em, lineHeight = 36.sp)
    val h1 = TextStyle(color = C.fg, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.Display, lineHeight = 30.sp)
    val h2 = TextStyle(color = C.fg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.Display, lineHeight = 24.sp)
    val h3 = TextStyle(color = C.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.Display, lineHeight = 20.sp)
    val body = TextStyle(color = C.fg, fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.Body, lineHeight = 22.sp)
    /**
     * bodyMuted copies body, so it takes any later change to body except the color.
     */
    val bodyMuted = body.copy(color = C.muted)
    val small = TextStyle(color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Fonts.Body, lineHeight = 18.sp)
    val label = TextStyle(color = C.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.Body, lineHeight = 18.sp)
    /**
     * button sets no lineHeight, and it is the only style with a fixed Color.White instead of a C
     * color.
     */
    val button = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.Display, letterSpacing = 0.04.em)
    /** Eyebrow — accent2, mono, 11sp, 700, +0.16em */
    val eyebrow = TextStyle(color = C.accent2, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.Mono, letterSpacing = 0.16.em)
    val mono = TextStyle(color = C.fg, fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.Mono)
    /**
     * number and mono also leave lineHeight unspecified.
     */
    val number = TextStyle(color = C.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.Display)
}
