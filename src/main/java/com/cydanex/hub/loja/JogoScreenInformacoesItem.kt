package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game

/**
 * Item da lista com as informações do jogo.
 */
@Composable
internal fun JogoScreenInformacoesItem(
    game: Game,
    bloco: Modifier
) {
    // This uses the same 28.dp gap as Novidades, appended after bloco, so the shared bloco
    // settings stay alike across sections.
    Informacoes(game, bloco.padding(top = 28.dp))
}
