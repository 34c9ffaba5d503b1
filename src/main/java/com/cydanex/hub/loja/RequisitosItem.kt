/*
 * Lazy-list entry that shows a game's minimum and recommended requirements through Requisitos.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

@Composable
fun LazyItemScope.RequisitosItem(
  modifier: Modifier,
  game: Game,
  width: Dp
) {
  // compare is true only when width is 560 dp or more. For example, 600 dp gives true and 400 dp
  // gives false.
  Requisitos(
    min = game.requirementsMin,
    rec = game.requirementsRec,
    compare = width >= 560.dp,
    modifier = modifier.padding(top = 28.dp)
  )
}
