package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
internal class JogoScreenComunidadeItem(
    private val comunidade: CommunityPage?,
    private val nav: NavHostController,
    private val game: Game,
    private val bloco: Modifier
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // This may be null, and SecaoComunidade receives it unchanged.
        val pagina = comunidade

        val onVerTodos = remember(nav, game) {
            { abrir(nav, Routes.comunidade(game.id)) }
        }
        // The topic and profile callbacks are keyed only on nav, so they survive a change of game.
        // The ids come from the tapped entry.
        val onAbrirTopico = remember(nav) {
            { postId: String -> abrir(nav, Routes.comunidadeConversa(postId)) }
        }
        val onAbrirPerfil = remember(nav) {
            { userId: String -> abrir(nav, Routes.usuario(userId)) }
        }

        SecaoComunidade(
            pagina = pagina,
            onVerTodos = onVerTodos,
            onAbrirTopico = onAbrirTopico,
            onAbrirPerfil = onAbrirPerfil,
            modifier = bloco.padding(top = 32.dp)
        )
    }
}
