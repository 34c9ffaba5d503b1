/*
 * Callable that, when invoked, opens the route of the captured game, built from its id.
 */
package com.cydanex.hub.loja

import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

private class OpenGameAction(private val nav: NavHostController, private val game: GameSummary) : () -> Unit {
    override fun invoke() = nav.abrir(Routes.jogo(game.id))
}
