/*
 * Registers the store section's routes on a navigation graph, each building its screen with the
 * shared controller plus any route arguments.
 */
package com.cydanex.hub.loja

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable

fun NavGraphBuilder.lojaGraph(nav: NavHostController) {
    // Shared by every route whose only placeholder is {id}; if the argument is absent, the screen
    // gets an empty string.
    val idArg = listOf(navArgument("id") { type = NavType.StringType })
    composable("loja") { LojaScreen(nav) }
    composable("biblioteca") { BibliotecaScreen(nav) }
    composable("jogo/{id}", arguments = idArg) { e ->
        JogoScreen(nav, e.arguments?.getString("id") ?: "")
    }
    composable("jogo/{id}/avaliacoes", arguments = idArg) { e ->
        AvaliacoesScreen(nav, e.arguments?.getString("id") ?: "")
    }
    composable("jogo/{id}/avaliar", arguments = idArg) { e ->
        AvaliarScreen(nav, e.arguments?.getString("id") ?: "")
    }
    // log is an optional query parameter: jogo/7/bug gives BugScreen a null log, and
    // jogo/7/bug?log=x gives it x.
    composable(
        "jogo/{id}/bug?log={log}",
        arguments = listOf(navArgument("id") { type = NavType.StringType },
            navArgument("log") { type = NavType.StringType; nullable = true; defaultValue = null })
    ) { e ->
        BugScreen(nav, e.arguments?.getString("id") ?: "", e.arguments?.getString("log"))
    }
    composable("meus-bugs") { MeusBugsScreen(nav) }
    composable("jogo/{id}/comunidade", arguments = idArg) { e ->
        ComunidadeScreen(nav, e.arguments?.getString("id") ?: "")
    }
    // Keyed by postId, not a game id, so it lives outside the jogo/ routes.
    composable(
        "comunidade/{postId}",
        arguments = listOf(navArgument("postId") { type = NavType.StringType })
    ) { e -> ConversaScreen(nav, e.arguments?.getString("postId") ?: "") }
}
