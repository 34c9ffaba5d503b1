/*
 * Holds a controller and a game, and on each invocation opens the route that Routes.jogo builds
 * from that game's id.
 */
package com.cydanex.hub.loja

import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

internal class OpenLibraryGameAction(private val nav: NavHostController, private val game: GameSummary) : () -> Unit {
    override fun invoke()
    {
        nav.abrir(Routes.jogo(game.id))
    }
}
