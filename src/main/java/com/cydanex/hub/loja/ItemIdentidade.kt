/*
 * Shows the game's Identidade block, adding 18 dp of top padding after the caller's modifier.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

@Composable
internal fun ItemIdentidade(
    game: Game,
    bloco: Modifier,
) {
    Identidade(game, bloco.padding(top = 18.dp))
}
