/*
 * Renders the lazy-list message shown when the selected star filter yields no reviews.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.T

/** Item exibido quando não há avaliações com o filtro selecionado. */
@Composable
private fun LazyItemScope.EstrelasVazioItem(filtro: MutableIntState) {
    // The plural s is added only above one, e.g. 3 gives "3 estrelas" while 1 or 0 gives
    // "estrela".
    Text(
        text = "Nenhuma avaliação com ${filtro.intValue} estrela" +
            "${if (filtro.intValue > 1) "s" else ""}.",
        modifier = Modifier.padding(vertical = 24.dp),
        style = T.bodyMuted,
    )
}
