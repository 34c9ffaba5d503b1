package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Release

/**
 * Item da lista com as novidades da versão selecionada.
 */
@Composable
internal fun JogoScreenNovidadesItem(
    selecionada: Release,
    bloco: Modifier
) {
    // The 28.dp top gap is added on top of bloco's own modifiers, and Informacoes uses the
    // same spacing.
    Novidades(selecionada, bloco.padding(top = 28.dp))
}
