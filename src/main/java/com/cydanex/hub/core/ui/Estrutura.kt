/*
 * Gives screens their shared backdrop and a simple top bar with a back button and a title.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Fundo das telas: bg com um brilho de [accent] no topo. */
@Composable
fun ShadowScreen(accent: Color = C.accent, content: @Composable BoxScope.() -> Unit) {
    // Two backgrounds stack: first the solid C.bg, then a vertical gradient from accent at 12%
    // alpha to transparent. The gradient ends 900 pixels from the top, so the glow fades out and
    // the rest of the screen is plain.
    Box(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.12f), Color.Transparent), endY = 900f)),
        content = content,
    )
}

/** Barra do topo: voltar + título. */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    // Status bar padding comes before the height, so the content sits below the status bar and
    // still keeps its full 56dp.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = backIcon)
        // Long titles stay on one line and end in an ellipsis.
        Text(title, style = T.h3, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
