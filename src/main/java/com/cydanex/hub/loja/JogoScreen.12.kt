package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.RatingSummary
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T

// Rating histogram: a column of five rows, from 5 stars down to 1, each with a count label
// and a bar scaled to the largest count.
@Composable
private fun Histograma(summary: RatingSummary, modifier: Modifier) {
    // maxOrNull is null on an empty histogram, and coerceAtLeast(1) keeps the divisor nonzero when
    // every count is 0, so the fraction below never divides by zero.
    val maior = summary.histogram.maxOrNull()?.coerceAtLeast(1) ?: 1
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (stars in 5 downTo 1) {
            // Index stars - 1 maps 1 star to slot 0; a histogram shorter than five entries still
            // yields five rows, the missing ones counting 0.
            val count = summary.histogram.getOrElse(stars - 1) { 0 }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stars.toString(),
                    style = T.mono.copy(color = C.muted, fontSize = 12.sp),
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(Radius.pill)
                        .background(C.line2),
                ) {
                    // A zero count leaves only the grey track visible.
                    if (count > 0) {
                        // The largest count fills the track; counts 4 and 10 give 0.4 of its
                        // width.
                        Box(
                            Modifier
                                .fillMaxWidth(count.toFloat() / maior.toFloat())
                                .height(8.dp)
                                .clip(Radius.pill)
                                .background(C.goldBrush),
                        )
                    }
                }
            }
        }
    }
}
