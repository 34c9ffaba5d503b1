/*
 * Lazy-list entry that shows a game's notes through Avisos.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

@Composable
fun LazyItemScope.AvisosItem(
  modifier: Modifier,
  game: Game
) {
  // Adds 20 dp of top padding after whatever the caller's modifier already holds.
  Avisos(game.notes, modifier.padding(top = 20.dp))
}
