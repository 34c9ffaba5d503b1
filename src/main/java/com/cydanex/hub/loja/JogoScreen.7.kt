package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.Spec
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T

// ============================== Tabela de specs ======================================

@Composable
private fun TabelaSpecs(titulo: String, cor: Color, specs: List<Spec>) {
    // Zero content padding lets the header band's background reach the card edges; each row adds
    // its own 14dp horizontal padding instead.
    GlassCard(Modifier.fillMaxWidth(), radius = Radius.md, contentPadding = PaddingValues(0.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(C.panelHi)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Eyebrow(titulo, color = cor)
        }
        // With an empty list only the header band is drawn.
        specs.forEachIndexed { i, s ->
            // Thin divider between rows
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights split the width left after the 10dp gap, e.g. 300dp leaves 290dp, giving
                // about 122dp for the label and 168dp for the value.
                Text(
                    s.label,
                    modifier = Modifier.weight(0.42f),
                    style = T.small,
                )
                Text(
                    s.value,
                    modifier = Modifier.weight(0.58f),
                    style = T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                )
            }
        }
    }
}

// ============================== Avisos importantes ===================================

@Composable
private fun Avisos(avisos: List<String>, modifier: Modifier) {
    val mag = C.accent2
    // Clip comes before background so the tint follows the rounded corners. An empty list still
    // draws a 28dp-tall tinted box from the padding alone.
    Column(
        modifier = modifier
            .clip(Radius.md)
            .background(mag.copy(alpha = 0.07f))
            .border(1.dp, mag.copy(alpha = 0.28f), Radius.md)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        avisos.forEach { a ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon has no description because the text beside it carries the message. The
                // 1dp top padding nudges it down in the top-aligned row.
                Icon(
                    imageVector = Icons.Rounded.Info,
                    contentDescription = null,
                    tint = mag,
                    modifier = Modifier.padding(top = 1.dp).size(18.dp),
                )
                // Weight 1f makes long warnings wrap in the remaining width instead of pushing the
                // row wider.
                Text(
                    a,
                    modifier = Modifier.weight(1f),
                    style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
                )
            }
        }
    }
}
