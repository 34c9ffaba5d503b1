/*
 * Draws one "Em breve" cover for a list index, taking the game at that index from the items list
 * given at construction.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

class EmBreveItemContent(
  private val items: List<GameSummary>,
  private val nav: NavHostController,
) {

  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // The index must be within items; EmBreveSection passes indices from 0 until the same list's
    // size.
    val s = items[i]
    CapaCard(
      game = s,
      state = null,
      onClick = { nav.abrir(Routes.jogo(s.id)) },
      modifier = Modifier.width(132.dp),
    )
  }
}
