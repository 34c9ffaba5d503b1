/*
 * Adapts a BugVm into a composable (Game) -> Unit that shows Formulario for the given game.
 */
package com.cydanex.hub.loja

import androidx.compose.runtime.Composable
import com.cydanex.hub.core.model.Game

private class BugScreenFormularioContent(
    private val vm: BugVm,
) : @Composable (Game) -> Unit {
    @Composable
    override fun invoke(it: Game) {
        Formulario(vm, it)
    }
}
