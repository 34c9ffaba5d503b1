package com.cydanex.hub.loja

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Dispara o carregamento da próxima página de avaliações do [AvaliacoesVm]. */
@Composable
private fun CarregarMaisAvaliacoes(vm: AvaliacoesVm) {
    // Keyed on Unit: runs once per entry into composition, not per recomposition.
    LaunchedEffect(Unit) { vm.loadMore() }
}
