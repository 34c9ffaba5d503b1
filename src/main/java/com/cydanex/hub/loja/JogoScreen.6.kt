package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.Spec
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T

@Composable
private fun Requisitos(
    min: List<Spec>,
    rec: List<Spec>,
    compare: Boolean,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        SectionTitle("Requisitos")
        Spacer(Modifier.height(12.dp))

        // The table appears only when comparison is on and both lists have entries. Otherwise each
        // non-empty list gets its own card, and if both are empty only the title shows.
        if (compare && min.isNotEmpty() && rec.isNotEmpty()) {
            // Side-by-side table: one row per label found in either list
            val rotulos = (min.map { it.label } + rec.map { it.label }).distinct()
            // Zero card padding lets the header background and dividers reach the edges; each row
            // sets its own padding.
            GlassCard(Modifier.fillMaxWidth(), radius = Radius.md, padding = PaddingValues(0.dp)) {
                Row(
                    Modifier.fillMaxWidth().background(C.panelHi)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // Weight 0.7 matches the label column below, so the headers sit over the value
                    // columns.
                    Spacer(Modifier.weight(0.7f))
                    Eyebrow("Mínimo", Modifier.weight(1f), color = C.warn)
                    Eyebrow("Recomendado", Modifier.weight(1f), color = C.ok)
                }
                rotulos.forEachIndexed { i, rotulo ->
                    if (i > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(rotulo, Modifier.weight(0.7f), style = T.small)
                        Text(
                            min.find { it.label == rotulo }?.value ?: "—",
                            Modifier.weight(1f),
                            style = T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        )
                        Text(
                            rec.find { it.label == rotulo }?.value ?: "—",
                            Modifier.weight(1f),
                            style = T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        )
                    }
                }
            }
        } else {
            if (min.isNotEmpty()) TabelaSpecs("Mínimo", C.warn, min)
            // The gap is added only when both cards are drawn.
            if (min.isNotEmpty() && rec.isNotEmpty()) Spacer(Modifier.height(12.dp))
            if (rec.isNotEmpty()) TabelaSpecs("Recomendado", C.ok, rec)
        }
    }
}

@Composable
private fun TabelaSpecs(titulo: String, cor: Color, specs: List<Spec>) = GlassCard(
    Modifier.fillMaxWidth(),
    radius = Radius.md,
    padding = PaddingValues(16.dp),
) {
    Eyebrow(titulo, color = cor)
    Spacer(Modifier.height(10.dp))
    specs.forEachIndexed { i, spec ->
        if (i > 0) Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text(spec.label, Modifier.weight(1f), style = T.small)
            Text(spec.value, Modifier.weight(1.3f), style = T.body.copy(fontSize = 14.sp))
        }
        if (i < specs.lastIndex) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Spacer(Modifier.height(8.dp))
        }
    }
}
