/*
 * Lays out an account screen's shared header (a mascot on a radial glow, an eyebrow label, a
 * centered title and subtitle), then runs caller-supplied content beneath it in one padded,
 * centered column. Its composable invoke extends ColumnScope, so it can only be called from inside
 * another Column's content.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.T

private class TelaContaConteudo(
    private val titulo: String,
    private val subtitulo: String,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * As an operator extension, an instance is called like a function within a ColumnScope
     * receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
    Column(
        Modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Mascot over a soft radial glow
        Box(
            Modifier
                .size(132.dp)
                .drawBehind {
                    // drawBehind paints before the children, so the glow sits under the mascot;
                    // with no radius given, the circle fills the 132 dp box, fading from accent to
                    // transparent.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(C.accent.copy(alpha = 0.45f), C.hot.copy(alpha = 0.12f), Color.Transparent),
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // 108 dp leaves a 12 dp glow ring on each side of the 132 dp box.
            Mascot(size = 108.dp)
        }
        Spacer(Modifier.height(6.dp))
        Eyebrow("Shadow Hub")
        Spacer(Modifier.height(6.dp))
        Text(titulo, style = T.hero, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(subtitulo, style = T.bodyMuted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))

        // content runs in this Column's scope, so its children stack under the subtitle with the
        // same 24 dp padding and centering.
        content()

        // Keeps a fixed gap below the content.
        Spacer(Modifier.height(28.dp))
    }
    }
}
