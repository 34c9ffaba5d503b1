package com.cydanex.hub.loja

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.Radius

/**
 * Item da lista com o cabeçalho do trailer; os cantos só são arredondados
 * quando a tela tem margem lateral.
 */
@Composable
internal fun JogoScreenTrailerItem(
    game: Game,
    alturaTopo: Dp,
    tela: Tela
) {
    // Width fills the item and height is fixed to alturaTopo. The clip comes after both, so it
    // rounds the box at that size. When tela.side is 0.dp, an empty Modifier is chained
    // instead.
    TrailerHeader(
        url = game.bannerUrl,
        trailerUrl = game.trailerUrl,
        titulo = game.title,
        modifier = Modifier
            .fillMaxWidth()
            .height(alturaTopo)
            .then(if (tela.side > 0.dp) Modifier.clip(Radius.lg) else Modifier)
    )
}
