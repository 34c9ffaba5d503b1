/*
 * Draws one screenshot thumbnail, items[index], and makes it tappable. A tap writes index into the
 * shared galeria state, so any code reading that state sees which screenshot was chosen.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Radius

@Composable
internal fun ItemGaleria(
    items: List<String>,
    largura: Dp,
    galeria: MutableIntState,
    game: Game,
    index: Int,
) {
    val s = items[index]
    // Height is 190 dp at widths of 600 dp or more, else 150 dp, and the 16:9 ratio sets the
    // width: 150 dp high gives about 267 dp wide.
    val modifier =
        Modifier
            .height(if (largura >= 600.dp) 190.dp else 150.dp)
            .aspectRatio(1.7777778f)
            .pressable(onClick = { galeria.intValue = index })
    // The label counts from 1 and uses game.screenshots.size, not items.size; index 0 of 5 reads
    // "Captura 1 de 5".
    NetImage(
        s,
        modifier.border(1.dp, C.line2, Radius.md),
        contentDescription = "Captura " + (index + 1) + " de " + game.screenshots.size,
    )
}
