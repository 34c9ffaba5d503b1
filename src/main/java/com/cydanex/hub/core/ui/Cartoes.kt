/*
 * Provides the small display pieces used across screens: cards, network images, the user avatar,
 * labels, section titles, pills and rank badges. Avatar builds on NetImage, and TierBadge builds
 * on Pill; both read the rank's style from tierStyle. The rest are independent wrappers around
 * Compose layouts with fixed sizes and colours.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cydanex.hub.core.R
import com.cydanex.hub.core.Ranks

/** Cartão translúcido com borda; clicável quando há [onClick]. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    shape: Shape = Radius.lg,
    padding: PaddingValues = PaddingValues(16.dp),
    borderColor: Color = C.line,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip runs before background and border, so both follow the shape. Clickable is added only
    // when onClick is set, so a card without it gets no ripple or click semantics. Padding comes
    // after, so the whole card reacts to taps.
    Column(
        modifier
            .clip(shape)
            .background(C.panel.copy(alpha = 0.85f))
            .border(1.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Imagem da rede (coil). */
@Composable
fun NetImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentDescription: String?,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Crop is the default, so the image fills its bounds and may lose its edges rather than
    // leaving empty bars.
    AsyncImage(url, contentDescription, modifier, contentScale = contentScale)
}

/** Foto redonda do usuário; sem foto, a inicial do nome. Borda na cor do tier. */
@Composable
fun Avatar(url: String?, name: String, size: Dp, rank: Int) {
    // The circle is clipped on the box, which also crops the loaded photo. Ranks below
    // Ranks.SHADOW1 get a plain line colour for the border; from that rank up, the border takes
    // the tier's colour.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(C.panelHi)
            .border(2.dp, if (rank >= Ranks.SHADOW1) tierStyle(rank).color else C.line2, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // With no URL, the first character of the name is shown upper-cased, so "shadow" gives
        // "S".
        if (url != null) NetImage(url, Modifier.fillMaxSize(), contentDescription = name)
        else Text(name.take(1).uppercase(), style = T.label)
    }
}

/** Rótulo pequeno acima de um título. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = C.accent2) {
    Text(text, modifier, style = T.eyebrow.copy(color = color))
}

/** Título de seção, com uma ação opcional à direita. */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier, action: String? = null, onAction: () -> Unit = {}) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = T.h2)
        if (action != null) {
            // Shown only when action is non-null. Padding placed after clickable widens the tap
            // area by 4dp on each side.
            Text(action, Modifier.clickable(onClick = onAction).padding(4.dp), style = T.label.copy(color = C.accent2))
        }
    }
}

/** Etiqueta arredondada; [solid] pinta o fundo com a cor. */
@Composable
fun Pill(text: String, modifier: Modifier = Modifier, color: Color = C.accent2, icon: ImageVector? = null, solid: Boolean = false) {
    // A solid pill inverts the colours: the background is color, and the icon and text use C.bg.
    // Otherwise the background is color at 14% alpha and the content uses color itself. The border
    // is color at 40% alpha in both cases.
    val cor = if (solid) C.bg else color
    Row(
        modifier
            .clip(Radius.pill)
            .background(if (solid) color else color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.4f), Radius.pill)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(12.dp), tint = cor)
        Text(text, style = T.small.copy(color = cor))
    }
}

/** Selo do tier do rank. */
@Composable
fun TierBadge(rank: Int) {
    // Label and colour both come from tierStyle for the rank, and the pill is always solid.
    val s = tierStyle(rank)
    Pill(s.label, color = s.color, solid = true)
}

/** Mascote do Shadow. */
@Composable
fun Mascot(modifier: Modifier = Modifier, size: Dp = 96.dp) {
    Image(painterResource(R.drawable.shadow_ll), "Shadow", modifier.size(size))
}
