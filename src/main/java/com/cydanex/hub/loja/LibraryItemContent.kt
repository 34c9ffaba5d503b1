/*
 * Draws one row of the installed-games list by position. It pairs the game with its install state
 * and an open action, then adds 12dp of space below.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.GameSummary

internal class LibraryItemContent(private val items: List<GameSummary>, private val estados: Map<String, InstallState>, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int)
    {
        val g = items[i]
        // A game with no entry in the state map is shown as NotInstalled, so a missing entry does
        // not break the row.
        val st = estados[g.id] ?: InstallState.NotInstalled
        // remember is keyed on nav and g, so the same action object survives recomposition until
        // either of them changes.
        LinhaInstalado(g, st, remember(nav, g) { OpenInstalledGameAction(nav, g) })
        Spacer(Modifier.height(12.dp))
    }
}
