/*
 * Renders a lazy-list header: an optional one-line title above the star filter, whose selection
 * lives in a caller-owned MutableIntState, so changes made here reach every reader of that state.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.T

/** Item que exibe o título (se houver) e o filtro de estrelas das avaliações. */
@Composable
private fun LazyItemScope.AvaliacoesTituloItem(
    titulo: String?,
    filtro: MutableIntState,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (titulo != null) {
            Text(
                text = titulo,
                style = T.bodyMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The gap is added only with a title, so without one the filter sits at the top.
            Spacer(Modifier.height(10.dp))
        }
        // The setter is remembered with filtro as key, so recompositions reuse one callback until
        // another state object is passed.
        FiltroEstrelas(
            filtro.intValue,
            remember(filtro) { { v: Int -> filtro.intValue = v } },
        )
    }
}
