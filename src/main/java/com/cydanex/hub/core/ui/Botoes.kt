/*
 * Draws the app's two pill-shaped buttons as clickable rows. PrimaryButton fills the pill with a
 * brush and can show a busy indicator, while GhostButton only draws an outline. Both dim to 45%
 * opacity when disabled and space the icon and text 8dp apart, centred.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Botão principal: fundo em [gradient]; [loading] troca o ícone por um indicador e trava o clique. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    gradient: Brush = C.brandBrush,
    contentColor: Color = Color.White,
    height: Dp = 52.dp,
) {
    // Modifier order matters here. Clip comes before background and clickable, so the gradient and
    // the ripple stay inside the pill, and padding comes last, so the whole pill is tappable.
    // Loading blocks clicks without dimming: with enabled=true and loading=true the button keeps
    // full opacity but ignores taps.
    Row(
        modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(Radius.pill)
            .background(gradient)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator takes the icon's slot, so it still appears while loading when no icon was
        // given.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = contentColor, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = contentColor)
        Text(text, style = T.button.copy(color = contentColor))
    }
}

/** Botão secundário: só contorno e texto em [color]. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    color: Color = C.fg,
) {
    // There is no loading state here. The border uses the content colour at 45% alpha, and the
    // whole row is dimmed on top of that when disabled.
    Row(
        modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(Radius.pill)
            .border(1.dp, color.copy(alpha = 0.45f), Radius.pill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 18dp here, against 20dp in PrimaryButton.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = color)
        Text(text, style = T.button.copy(color = color))
    }
}
