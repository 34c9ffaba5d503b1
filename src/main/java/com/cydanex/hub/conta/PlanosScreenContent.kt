/*
 * Builds three pieces of the plans screen: a gradient header, shimmering loading placeholders and
 * a footer naming the accepted payment methods. Each composable reads only its own parameters and
 * the shared style objects C, T and Radius, so they hold no state between them. The caller decides
 * where each piece goes and how many placeholders to show.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pix
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.shimmer

/**
 * Cabeçalho da tela de planos: ícone sobre o [gradiente], sobretítulo, título e texto, num fundo
 * que esmaece as duas cores do gradiente.
 */
@Composable
internal fun HeroBanner(icone: ImageVector, eyebrow: String, titulo: String, gradiente: List<Color>, sub: String) {
    Column(modifier = Modifier.fillMaxWidth()
        .background(Brush.verticalGradient(gradiente.map { it.copy(alpha = 0.22f) } + Color.Transparent))
        .padding(horizontal = 16.dp)) {

        Spacer(Modifier.height(20.dp))
        // Clip comes before background so the full-strength gradient fills only the rounded tile;
        // if the order were swapped, the tile would be painted square.
        Box(Modifier.size(52.dp).clip(Radius.md).background(Brush.linearGradient(gradiente)),
            contentAlignment = Alignment.Center) {
            Icon(icone, null, Modifier.size(28.dp), tint = Color.White)
        }
        Spacer(Modifier.height(12.dp))
        Eyebrow(eyebrow)
        Spacer(Modifier.height(6.dp))
        Text(titulo, style = T.hero)
        Spacer(Modifier.height(6.dp))
        Text(sub, style = T.bodyMuted)
        Spacer(Modifier.height(18.dp))
    }
}

/** Cartões de espera: [linhas] placeholders com brilho no lugar dos cartões de plano. */
@Composable
internal fun CartaoCarregando(linhas: Int) {
    // When linhas is zero or negative, nothing is drawn; each card is followed by its own 14dp
    // gap, so three cards take 3 × (260 + 14) = 822dp.
    repeat(linhas) {
        // While loading, shimmering placeholders stand in for the plan cards.
        Box(
            Modifier
                .fillMaxWidth().height(260.dp)
                .clip(Radius.lg)
                .background(C.panel.copy(alpha = 0.7f))
                .shimmer(),
        )
        Spacer(Modifier.height(14.dp))
    }
}

/** Rodapé com as formas de pagamento aceitas; com [intl], a última é PayPal ou cartão internacional. */
@Composable
internal fun RodapeConformidade(intl: Boolean, intlPaypal: Boolean) {
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Pix, null, modifier = Modifier.size(18.dp), tint = C.ok)
        Spacer(Modifier.width(8.dp))
        Text(
            text = when {
                // intlPaypal is only checked when intl is true; when intl is false, the domestic
                // sentence is shown whatever intlPaypal holds.
                intl -> if (intlPaypal)
                    "Pix (30 dias), cartão com renovação automática ou PayPal."
                else "Pix (30 dias), cartão com renovação automática ou cartão internacional."
                else -> "Pix (30 dias) ou cartão com renovação automática."
            },
            style = T.small,
        )
    }
    Spacer(Modifier.height(28.dp))
}
