/*
 * Builds the game's community section, passing SecaoComunidade the page, which may be null, and
 * remembered callbacks that navigate to the full list, a topic or an author's profile.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.nav.Routes

/**
 * Item da lista com a seção da comunidade do jogo.
 */
@Composable
internal fun JogoScreenComunidadeItem(
    comunidade: CommunityPage?,
    nav: NavHostController,
    game: Game,
    bloco: Modifier
) {
    // Keyed on game because game.id is captured, so a new game rebuilds the route.
    val onVerTodos = remember(nav, game) {
        { nav.abrir(Routes.comunidade(game.id)) }
    }
    val onAbrirTopico = remember(nav) {
        { postId: String -> nav.abrir(Routes.comunidadeConversa(postId)) }
    }
    val onAbrirPerfil = remember(nav) {
        { userId: String -> nav.abrir(Routes.usuario(userId)) }
    }

    // The 32 dp top padding is appended to whatever bloco already sets.
    SecaoComunidade(
        page = comunidade,
        onVerTudo = onVerTodos,
        onPostClick = onAbrirTopico,
        onAuthorClick = onAbrirPerfil,
        modifier = bloco.padding(top = 32.dp)
    )
}
