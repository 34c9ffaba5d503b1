package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.TopBar

@Composable
fun JogoScreen(nav: NavHostController, gameId: String) {
    // One ViewModel per game, keyed by its id
    val vm: JogoVm = viewModel(key = "jogo-$gameId") { JogoVm(gameId) }
    val user by Shadow.session.user.collectAsStateWithLifecycle()

    // Reload when the signed-in user or their rank changes
    LaunchedEffect(user?.id, user?.rank) {
        // A null id means signed out, and the load still runs.
        vm.load(user?.id)
    }

    ShadowScreen {
        when (val game = vm.game) {
            is Async.Loading -> Column(Modifier.fillMaxSize().lateraisSeguras()) {
                // The title is blank because the game's name only exists once the data has loaded.
                TopBar("", { nav.popBackStack() })
                Esqueleto()
            }
            is Async.Err -> Column(Modifier.fillMaxSize().lateraisSeguras()) {
                TopBar("", { nav.popBackStack() })
                // Retry passes the current user's id, so a retry loads for whoever is signed in
                // now, the same as the effect does.
                ErrorState(game.message, { vm.load(user?.id) })
            }
            is Async.Ok -> Conteudo(nav, game.data, vm.recentes, vm.comunidade, user)
        }
    }
}
