package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.User

/**
 * Lazy list item for the install panel. It takes the selected release and the channel list from
 * the caller rather than deriving them.
 */
private class ItemInstalar(
    private val nav: NavHostController,
    private val game: Game,
    private val canais: List<Release>,
    private val selecionada: Release,
    private val canal: MutableState<String>,
    private val state: InstallState,
    private val user: User?,
    private val bloco: Modifier,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Picking a release only writes its channel into canal. Since selecionada is passed as is,
        // the new choice shows once the caller recomputes it.
        PainelInstalar(
            nav,
            game,
            canais,
            selecionada,
            { canal.value = it.channel },
            state,
            user,
            bloco.padding(top = 18.dp),
        )
    }
}
