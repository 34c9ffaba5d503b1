/*
 * Draws star ratings: a read-only row of five stars for an average, and a tappable row for picking
 * a score from 1 to 5.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Cinco estrelas, cheias até a nota arredondada. */
@Composable
fun RatingStars(value: Float, size: Dp = 14.dp) {
    // roundToInt rounds halves up, so 3.5 fills 4 stars and 3.4 fills 3. Values above 5 fill all
    // five.
    val cheias = value.roundToInt()
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
        for (i in 1..5) {
            Icon(if (i <= cheias) Icons.Rounded.Star else Icons.Rounded.StarOutline, null, Modifier.size(size), tint = C.gold)
        }
    }
}

/** Escolha de 1 a 5 estrelas. */
@Composable
fun RatingInput(stars: Int, onChange: (Int) -> Unit, starSize: Dp = 40.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Tapping star i always reports i, so tapping the current score reports it again rather
        // than clearing it. Unfilled stars use C.dim.
        for (i in 1..5) {
            Icon(
                if (i <= stars) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                contentDescription = if (i == 1) "1 estrela" else "$i estrelas",
                modifier = Modifier.size(starSize).clickable { onChange(i) },
                tint = if (i <= stars) C.gold else C.dim,
            )
        }
    }
}
