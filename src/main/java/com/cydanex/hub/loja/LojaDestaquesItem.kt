/*
 * Lazy list item that shows the featured games followed by a 28 dp gap; selecting a game opens the
 * route built from its id.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

@Composable
internal fun LazyItemScope.DestaquesItem(destaques: List<GameSummary>, tela: Tela, rank: Int, nav: NavHostController) {
    Destaques(
        destaques,
        tela,
        rank,
        { nav.abrir(Routes.jogo(it.id)) },
    )
    Spacer(Modifier.height(28.dp))
}
