/*
 * Lazy-list entry that passes a game's highlights to Destaques, 28 dp below the previous entry.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

@Composable
fun LazyItemScope.DestaquesItem(
  modifier: Modifier,
  game: Game
) {
  // The padding is appended to the caller's modifier.
  Destaques(
    itens = game.highlights,
    modifier = modifier.padding(top = 28.dp)
  )
}
