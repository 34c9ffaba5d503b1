package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

/**
 * Lazy list item for the game's identity block, set 18dp below the previous item.
 */
private class ItemIdentidade(
    private val game: Game,
    private val bloco: Modifier,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
    ) {
        Identidade(game, bloco.padding(top = 18.dp))
    }
}
