/*
 * Forwards the install panel inputs unchanged to PainelInstalar, adding 18 dp of top padding after
 * the caller's modifier and turning a release pick into a write to the shared canal state.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.User

@Composable
internal fun ItemInstalar(
    nav: NavHostController,
    game: Game,
    canais: List<Release>,
    selecionada: Release,
    canal: MutableState<String>,
    state: InstallState,
    user: User?,
    bloco: Modifier,
) {
    // Picking a release only stores its channel string in canal; selecionada is not changed here
    // and still comes from the caller.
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
