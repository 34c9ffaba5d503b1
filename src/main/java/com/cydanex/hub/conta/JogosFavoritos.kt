/*
 * Shows the store's games as a horizontal row to pick from, driven by the async handle's state:
 * shimmer placeholders while loading, the error text with a retry, a notice when the list is
 * empty, or a keyed lazy row whose cells ItemJogoFavorito builds from the full list, the accent
 * and the shared favorito state.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.AsyncHandle
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.shimmer

@Composable
internal fun ColumnScope.JogosFavoritos(
    jogos: AsyncHandle<List<GameSummary>>,
    favorito: MutableState<String?>,
    accent: Color
) {
    when (val s = jogos.state) {
        is Async.Loading -> Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Three fixed placeholders; 96dp wide at a 0.6666667 width-to-height ratio makes each
            // one 144dp tall.
            repeat(3) {
                Box(
                    Modifier.width(96.dp).aspectRatio(0.6666667f).clip(Radius.md)
                        .background(C.panel).shimmer()
                )
            }
        }

        is Async.Err -> Column(Modifier.padding(horizontal = 16.dp)) {
            Text(s.message, style = T.bodyMuted)
            Spacer(Modifier.height(8.dp))
            // Retry passes the handle's own reload function; nothing here resets the state itself.
            GhostButton("Tentar de novo", jogos.reload)
        }

        is Async.Ok -> if (s.data.isEmpty()) {
            Text("Ainda não há jogos na loja.", modifier = Modifier.padding(horizontal = 16.dp), style = T.bodyMuted)
        } else LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys are game ids, so each cell keeps its identity when the list changes; ids must
            // be unique, since a lazy list rejects duplicate keys. The builder returns a function,
            // which is called here with the item scope and index.
            items(s.data.size, key = { s.data[it].id }) { i ->
                ItemJogoFavorito(s.data, accent, favorito)(this, i)
            }
        }
    }
    // Outside the when, so this gap follows every branch.
    Spacer(Modifier.height(20.dp))
}
