/*
 * Renders a tappable "Liberar" label that hides the code prompt and then either sends a signed-out
 * user to the "entrar" route or redeems the typed code for the chosen game and release through
 * Shadow.installs.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T

@Composable
internal fun BotaoLiberar(
    user: User?,
    nav: NavHostController,
    game: Game,
    selecionada: Release,
    pedirCodigo: MutableState<Boolean>,
    codigo: MutableState<String>,
) {
    // Fecha o campo do código; sem conta, leva a entrar, senão resgata o código.
    val redimir: () -> Unit = remember(user, nav, game, selecionada) {
        {
            pedirCodigo.value = false
            if (user == null) {
                nav.abrir("entrar")
            } else {
                // codigo.value is read when the tap happens rather than when the lambda is
                // remembered, so the code redeemed is the latest text typed.
                Shadow.installs.redeem(game.id, codigo.value, selecionada.id)
            }
        }
    }

    // Placing clip before clickable keeps the press ripple inside the small rounded corners.
    Text(
        "Liberar",
        style = T.label.copy(color = C.accent2),
        modifier = Modifier
            .clip(Radius.sm)
            .clickable(role = Role.Button, onClick = redimir)
            .padding(12.dp),
    )
}
