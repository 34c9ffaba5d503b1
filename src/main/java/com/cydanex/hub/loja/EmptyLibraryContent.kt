package com.cydanex.hub.loja

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.cydanex.hub.core.ui.EmptyState

private class EmptyLibraryContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke()
    {
        // Empty-library message. Its button passes the "loja" tab name to irParaAba using this
        // screen's controller.
        EmptyState(
            titulo = "Sua biblioteca está vazia",
            mensagem = "Os jogos que você instalar pelo Shadow Hub ficam aqui, prontos para abrir e atualizar.",
            textoBotao = "Ir para a loja",
            acao = { irParaAba(nav, "loja") },
        )
    }
}
