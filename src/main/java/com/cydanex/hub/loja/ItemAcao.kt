/*
 * Renders a full-width "Reportar problema" card inside a column built on the caller's modifier.
 * Tapping it calls nav.abrir with a route picked by whether user was null when this item was last
 * composed: the game's bug route for a signed-in user, otherwise "entrar".
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T

/**
 * Lazy list item showing the "Reportar problema" card.
 */
@Composable
internal fun ItemAcao(
    bloco: Modifier,
    nav: NavHostController,
    user: User?,
    game: Game,
) {
    // The caller's bloco is applied first, so its own sizing and padding sit outside the 28 dp top
    // gap and the navigation-bar inset, which keeps the card clear of the system bar.
    Column(
        modifier = bloco.padding(top = 28.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlassCard(
            modifier =
                Modifier.fillMaxWidth(),
            onClick = {
                // Without a signed-in user the bug report route is replaced by the login screen
                nav.abrir(if (user !=
                    null
                ) {
                    // The route is built from game.id, so each game's card targets that game's bug
                    // report.
                    Routes.bug(game.id)
                } else {
                    "entrar"
                })
            },
            shape = Radius.md,
            content = { BasicText("Reportar problema", style = T.label) },
        )
    }
}
