/*
 * Connects the design tokens to Material 3. ShadowTheme wraps content in a MaterialTheme whose
 * dark colors, typography and shapes come from C, T and Radius. tierStyle turns a numeric rank
 * into display data, and parseColor turns hex strings into colors.
 */
package com.cydanex.hub.core.ui

import android.graphics.Color as AndroidColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.cydanex.hub.core.Ranks

/** Apoiador é um único tier — qualquer `rank ≥ 1` é "Apoiador". */
fun tierStyle(rank: Int): TierStyle {
    // Every rank at or above Ranks.SHADOW1 gets the same gold style. The rank it returns is capped
    // at Ranks.SHADOWLL, so a larger rank comes back as SHADOWLL.
    return if (rank >= Ranks.SHADOW1) {
        TierStyle(rank.coerceAtMost(Ranks.SHADOWLL), "Apoiador", "Apoiador", C.gold, C.goldBrush)
    } else {
        // Every lower rank, negatives included, becomes Ranks.FREE with a muted-to-dim gradient.
        TierStyle(Ranks.FREE, "Gratuito", "Membro", C.muted, Brush.horizontalGradient(listOf(C.muted, C.dim)))
    }
}

/** Parse a "#RRGGBB" string into a Compose Color, with a safe fallback. */
fun parseColor(hex: String, fallback: Color = C.accent): Color =
    try {
        // Any parse failure, such as a missing '#' or bad digits, returns fallback instead of
        // throwing.
        Color(AndroidColor.parseColor(hex))
    } catch (e: Exception) {
        fallback
    }

private val Scheme = darkColorScheme(
    primary = C.accent,
    onPrimary = Color.White,
    secondary = C.accent2,
    onSecondary = Color(0xFF00222B),
    tertiary = C.hot,
    onTertiary = Color.White,
    background = C.bg,
    onBackground = C.fg,
    surface = C.panel,
    onSurface = C.fg,
    surfaceVariant = C.panelHi,
    onSurfaceVariant = C.muted,
    error = C.danger,
    onError = Color.White,
    outline = C.line2,
    outlineVariant = C.line,
    surfaceContainer = C.panel,
    surfaceContainerHigh = C.panelHi,
    surfaceContainerHighest = C.panelHi,
    surfaceContainerLow = C.bg2,
    surfaceContainerLowest = C.bg,
)

@Composable
fun ShadowTheme(content: @Composable () -> Unit) {
    // Typography slots not set here keep Material defaults. titleLarge and headlineSmall share h2,
    // and labelMedium and labelSmall share small.
    MaterialTheme(
        colorScheme = Scheme,
        typography = Typography(
            displaySmall = T.hero,
            headlineMedium = T.h1,
            headlineSmall = T.h2,
            titleLarge = T.h2,
            titleMedium = T.h3,
            bodyLarge = T.body,
            bodyMedium = T.body,
            bodySmall = T.small,
            labelLarge = T.label,
            labelMedium = T.small,
            labelSmall = T.small,
        ),
        shapes = Shapes(
            small = Radius.sm,
            medium = Radius.md,
            large = Radius.lg,
        ),
        content = content,
    )
}
