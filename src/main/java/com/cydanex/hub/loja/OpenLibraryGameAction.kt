package com.cydanex.hub.loja

import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.nav.Routes

/**
 * Builds the same Routes.jogo destination from the game's id as OpenInstalledGameAction.
 */
private class OpenLibraryGameAction(private val nav: NavHostController, private val game: GameSummary) : () -> Unit {
    override fun invoke()
    {
        abrir(nav, Routes.jogo(game.id))
    }
}
