/*
 * Lazy-list entry that shows a game's description through Sobre, with 28 dp of top padding.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

@Composable
fun LazyItemScope.SobreItem(
  modifier: Modifier,
  game: Game
) {
  // The padding is appended after the caller's modifier.
  Sobre(
    game.description,
    modifier.padding(top = 28.dp)
  )
}
