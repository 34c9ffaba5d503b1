/*
 * Shows the placeholder for an empty library as a callable composable object. Its one action
 * button opens the store tab through the navigation controller given at construction.
 */
package com.cydanex.hub.loja

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.cydanex.hub.core.ui.EmptyState

internal class EmptyLibraryContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke()
    {
        // The click lambda captures nav, so the button always uses the controller passed to the
        // constructor.
        EmptyState(
            title = "Sua biblioteca está vazia",
            message = "Os jogos que você instalar pelo Shadow Hub ficam aqui, prontos para abrir e atualizar.",
            action = "Ir para a loja",
            onAction = { nav.irParaAba("loja") },
        )
    }
}
