/*
 * Registers literal routes on a navigation graph, each mapped to its screen, with the same
 * controller passed in so screens can navigate onward. Two routes read a string path argument and
 * forward it to their screen.
 */
package com.cydanex.hub.conta

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

fun NavGraphBuilder.contaGraph(nav: NavHostController) {
    composable("planos") { PlanosScreen(nav) }
    composable("perfil") { PerfilScreen(nav) }
    composable("entrar") { EntrarScreen(nav) }
    composable("cadastro") { CadastroScreen(nav) }
    composable("perfil/editar") { EditarPerfilScreen(nav) }
    composable("ajustes") { AjustesScreen(nav) }
    // A missing id reaches UsuarioScreen as an empty string, never null.
    composable(
        "usuario/{id}",
        arguments = listOf(navArgument("id") { type = NavType.StringType })
    ) { e -> UsuarioScreen(nav, e.arguments?.getString("id") ?: "") }
    // A missing planId likewise reaches CheckoutScreen as an empty string.
    composable(
        "checkout/{planId}",
        arguments = listOf(navArgument("planId") { type = NavType.StringType })
    ) { e -> CheckoutScreen(nav, e.arguments?.getString("planId") ?: "") }
    composable("termos-vazamento") { TermosScreen(nav) }
    composable("pedido-port") { PedidoPortScreen(nav) }
}
