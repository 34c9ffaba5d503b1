/*
 * Lazy list item that draws Topo with the user read at composition; a click goes to the "perfil"
 * tab when a user is present, and to the "entrar" route otherwise.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.User

@Composable
internal fun LazyItemScope.UserTopoItem(userState: State<User?>, nav: NavHostController) {
    val currentUser = userState.value
    Topo(
        currentUser,
        {
            // O destino e decidido no momento do clique, conforme o utilizador atual.
            if (userState.value != null) {
                nav.irParaAba("perfil")
            } else {
                nav.abrir("entrar")
            }
        },
    )
}
