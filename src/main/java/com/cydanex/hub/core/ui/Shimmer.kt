/*
 * Adds a shimmer to any Modifier: a faint white band sweeps left to right across the content,
 * again and again. An infinite transition moves x linearly from 0 to 1 every 1100 ms and then
 * restarts. drawWithCache turns x and the width into a gradient brush.
 */
package com.cydanex.hub.core.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Shimmer que atravessa o conteúdo. */
internal fun Modifier.shimmer(): Modifier = composed {
    val anim = rememberInfiniteTransition(label = "shimmer")
    val x = anim.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "x",
    )
    // The cache block reads x.value, so the cache is invalidated and the brush is rebuilt on every
    // animation frame.
    this.drawWithCache {
        val w = size.width
        // The band is one width wide, spanning from w*(2x-1) to w*2x. At x=0 it covers -w..0 and
        // is hidden, at x=0.5 it covers 0..w, and at x=1 it covers w..2w and is off the right
        // edge.
        val brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.07f), Color.Transparent),
            startX = w * (x.value * 2f - 1f),
            endX = w * (x.value * 2f),
        )
        onDrawWithContent {
            drawContent()
            // The rect is drawn after the content, so the band lies on top of it.
            drawRect(brush)
        }
    }
}
