/*
 * Draws one pill-shaped choice for each entry of PLATAFORMAS inside a flow row, acting as a radio
 * group over the shared plataforma state. Tapping a pill writes its string into plataforma, and
 * the recomposition that follows highlights in gold each pill equal to that value. While enviando
 * is true, clicks are disabled, so the choice cannot change during sending.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T

/**
 * Opções de plataforma de um pedido de port.
 */

// ─────────────────────────────────────────────────────────────────────────────
// Componentes
// ─────────────────────────────────────────────────────────────────────────────

/** Seleção de plataforma em pílulas. */
@Composable
internal fun FlowRowScope.OpcoesPlataforma(plataforma: MutableState<String>, enviando: MutableState<Boolean>) {
    // Selection is by string equality, so if plataforma holds a value not found in PLATAFORMAS, no
    // pill shows as active.
    PLATAFORMAS.forEach { p ->
        val ativo = p == plataforma.value
        // Modifier order matters here: clip comes before background so the fill follows the pill
        // shape, and clickable comes before heightIn and padding so the whole padded area, at
        // least 48dp tall, takes taps.
        Box(
            modifier = Modifier
                .clip(Radius.pill).background(
                    if (ativo) C.gold.copy(alpha = 0.18f)
                    else C.panel.copy(alpha = 0.7f)
                )
                .border(
                    1.dp,
                    if (ativo) C.gold else C.line2,
                    Radius.pill,
                )
                .clickable(enabled = !enviando.value, role = Role.RadioButton) { plataforma.value = p }
                .heightIn(min = 48.dp).padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label colour mirrors the border: gold when active, C.fg otherwise.
            Text(p, style = T.label.copy(
                color = if (ativo) C.gold else C.fg,
            ))
        }
    }
}
