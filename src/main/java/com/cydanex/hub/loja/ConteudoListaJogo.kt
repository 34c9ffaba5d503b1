package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.User

/**
 * Conteúdo da lista da tela do jogo: delega para [addConteudoItems],
 * passando o escopo do `LazyColumn` recebido.
 */
internal class ConteudoListaJogo(
    private val game: Game,
    private val release: Release?,
    private val page: CommunityPage?,
    private val alturaTopo: Dp,
    private val tela: Tela,
    private val modifier: Modifier,
    private val controller: NavHostController,
    private val canais: List<Release>,
    private val canal: MutableState<String>,
    private val instalacao: InstallState,
    private val user: User?,
    private val galeria: MutableIntState,
    private val recentes: List<Review>,
) : (LazyListScope) -> Unit {
    /**
     * Runs when the LazyColumn builds its content. scope is that list's scope, so every item
     * addConteudoItems adds lands in the caller's list.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are passed by position, so their order must match addConteudoItems's
        // parameters.
        scope.addConteudoItems(
            game,
            release,
            page,
            alturaTopo,
            tela,
            modifier,
            controller,
            canais,
            canal,
            instalacao,
            user,
            galeria,
            recentes,
        )
    }
}
