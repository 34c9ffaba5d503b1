package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.shimmer
import kotlin.comparisons.minOf

/**
 * Loading placeholder built from shimmering panel blocks. Each block clips before its background
 * so the fill and shimmer stay inside the rounded shape.
 */
@Composable
private fun Esqueleto() {
    val tela: Tela = rememberTela()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = tela.side + 16.dp)
    ) {
        // Height is 16:9 of the width minus 32 dp, capped at half the screen height. For example,
        // 392 dp wide by 800 dp tall gives min(202.5, 400) = 202.5 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(minOf((tela.width - 32.dp) * 9f / 16f, tela.height * 0.5f))
                .clip(Radius.lg)
                .background(C.panel)
                .shimmer()
        )
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.Top) {
            // A 2:3 block 104 dp wide is 156 dp tall.
            Box(
                modifier = Modifier
                    .width(104.dp)
                    .aspectRatio(2f / 3f)
                    .clip(Radius.md)
                    .background(C.panel)
                    .shimmer()
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) takes the row width left after the 104 dp block and the 14 dp gap.
            Column(Modifier.weight(1f)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .height(26.dp)
                        .clip(Radius.sm)
                        .background(C.panel)
                        .shimmer()
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(16.dp)
                        .clip(Radius.sm)
                        .background(C.panel)
                        .shimmer()
                )
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.4f)
                        .height(16.dp)
                        .clip(Radius.sm)
                        .background(C.panel)
                        .shimmer()
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(Radius.md)
                .background(C.panel)
                .shimmer()
        )
    }
}
