/*
 * Draws one row of the store grid from items, where the games are already split into row slices.
 * Each game in the slice becomes an equally weighted cover card. Its install state comes from the
 * game's id, its package name and LojaCache.latestCode for the given rank, and tapping the card
 * opens that game's route.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

class GameRowItemContent(
    private val items: List<List<GameSummary>>,
    private val columns: Int,
    private val rank: Int,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val slice = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (g in slice) {
                // Keying by id ties each card's composition state to its game rather than to its
                // position in the loop.
                key(g.id) {
                    val dl = installStateOf(
                        g.id,
                        g.packageName,
                        LojaCache.latestCode(g.id, rank),
                    )
                    CapaCard(
                        g,
                        dl,
                        { nav.abrir(Routes.jogo(g.id)) },
                        Modifier.weight(1f),
                        rank,
                    )
                }
            }
            // linha incompleta: preenche com vazios para manter o grid
            // alinhamento (não estica cards quando tem < colunas).
            repeat(columns - slice.size) {
                // For example, with columns 3 and a slice of one game, two spacers are added, so
                // the card keeps a third of the width. A slice longer than columns gives a
                // negative count, and repeat then adds none.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
