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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T

// "Destaques" section: a titled card listing one row per highlighted item,
// each with its own icon and text, separated by thin divider lines.
@Composable
private fun Destaques(itens: List<String>, modifier: Modifier) {
    Column(modifier) {
        SectionTitle("Destaques")
        Spacer(Modifier.height(12.dp))
        GlassCard(
            Modifier.fillMaxWidth(),
            shape = Radius.md,
            padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        ) {
            // Dividers go only between rows, so n items give n-1 lines and none above the first.
            // An empty list still draws the card, holding only its padding.
            itens.forEachIndexed { i, item ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                Row(
                    Modifier.padding(vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(34.dp).clip(Radius.sm)
                            .background(C.accent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Null content description leaves the icon out of accessibility services;
                        // the item text beside it carries the meaning.
                        Icon(iconeDestaque(item), null, modifier = Modifier.size(19.dp), tint = C.accent2)
                    }
                    // Weight gives the text the width left after the 34dp badge and 12dp gap, so
                    // long items wrap inside the card.
                    Text(item, Modifier.weight(1f), style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp))
                }
            }
        }
    }
}
