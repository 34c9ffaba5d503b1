/*
 * Callable that opens the route built from the captured game's id each time it is invoked.
 */
package com.cydanex.hub.loja

import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

private class OpenGameFromGridAction(private val nav: NavHostController, private val game: GameSummary) : () -> Unit {
    override fun invoke() = nav.abrir(Routes.jogo(game.id))
}
