/*
 * Builds the reviews section of the game screen: remembered click callbacks that navigate are
 * passed with the recent reviews to SecaoAvaliacoes.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.nav.Routes

/**
 * Item da lista com a seção de avaliações. Sem usuário logado, "avaliar"
 * leva à tela de entrada.
 */
@Composable
internal fun JogoScreenAvaliacoesItem(
    game: Game,
    recentes: List<Review>,
    nav: NavHostController,
    user: User?,
    bloco: Modifier
) {
    // The user is captured when the lambda is built, so it is a key; without it, signing in would
    // leave the tap still going to "entrar".
    val onAvaliar = remember(nav, user, game) {
        { nav.abrir(if (user != null) Routes.avaliar(game.id) else "entrar") }
    }
    val onVerTodas = remember(nav, game) {
        { nav.abrir(Routes.avaliacoes(game.id)) }
    }
    // Keyed only on nav because the profile id comes in as the click argument.
    val onAbrirPerfil = remember(nav) {
        { userId: String -> nav.abrir(Routes.usuario(userId)) }
    }

    SecaoAvaliacoes(
        game = game,
        list = recentes,
        onAvaliar = onAvaliar,
        onVerTodas = onVerTodas,
        onUserClick = onAbrirPerfil,
        modifier = bloco.padding(top = 32.dp)
    )
}
