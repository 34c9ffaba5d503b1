/*
 * Renders the game at a lazy-list index as a selectable cover, marked when its id equals
 * favorito's value; applying it writes that id to favorito. Every item shares that state, so
 * applying one unmarks the previous choice.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.cydanex.hub.core.model.GameSummary

class ItemJogoFavorito(
    private val items: List<GameSummary>,
    private val accent: Color,
    private val favorito: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val game = items.get(index)
        val selecionada =
            game.id == favorito.value
        CapaEscolha(
            jogo = game,
            selecionado = selecionada,
            accent = accent,
            onAplicar = { favorito.value = game.id }
        )
    }
}
