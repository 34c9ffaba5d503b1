package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

/**
 * Item da lista com as informações do jogo.
 */
internal class JogoScreenInformacoesItem(
    private val game: Game,
    private val bloco: Modifier
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // This uses the same 28.dp gap as Novidades, appended after bloco, so the shared bloco
        // settings stay alike across sections.
        Informacoes(game, bloco.padding(top = 28.dp))
    }
}
