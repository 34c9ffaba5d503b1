/*
 * Builds a no-argument callback that navigates to the route Routes.jogo forms from the held game's
 * id whenever it is invoked.
 */
package com.cydanex.hub.loja

import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

internal class OpenInstalledGameAction(private val nav: NavHostController, private val game: GameSummary) : () -> Unit {
    override fun invoke()
    {
        nav.abrir(Routes.jogo(game.id))
    }
}
