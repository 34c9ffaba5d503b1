/*
 * Renders the library screen from the state of vm.games: shimmer placeholders while loading, an
 * error with retry on failure, and on success a lazy list. The list splits the catalog into games
 * present on the device and not-installed games that the current rank allows. Each game's install
 * state is computed once per composition and shared by both filters and by the device rows.
 * Details for device games are fetched in an effect keyed on their ids, and the reports section
 * appears only while userState holds a user.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.shimmer

/**
 * Holds the screen's dependencies, and its invoke is called from a BoxScope, although the body
 * does not use the scope.
 */
class BibliotecaScreenContent(
    private val vm: CatalogoVm,
    private val tela: Tela,
    private val nav: NavHostController,
    private val rank: Int,
    private val userState: State<User?>,
) {

    @Composable
    operator fun invoke(boxScope: BoxScope) {
    when (val g = vm.games) {
        is Async.Loading -> Column(
            Modifier.fillMaxSize().padding(horizontal = tela.side + 16.dp)
        ) {
            Titulo()
            // Three 108dp shimmer cards separated by 12dp spacers stand in for the list until data
            // arrives.
            repeat(3) { Box(Modifier.fillMaxWidth().height(108.dp).clip(Radius.md).background(C.panel).shimmer()); Spacer(Modifier.height(12.dp)) }
        }
        is Async.Err -> Column(
            Modifier.fillMaxSize().padding(horizontal = tela.side + 16.dp)
        ) { Titulo(); ErrorState(g.message, { vm.load() }) }
        is Async.Ok -> {
            // Games with status "em_breve" are dropped before any grouping, so they appear in
            // neither section.
            val items = g.data.filter { it.status != "em_breve" }
            // key(it.id) ties each installStateOf call's composition group to the game id rather
            // than to its position, so filtering or reordering the catalog does not give one
            // game's state to another.
            val installStates = items.associate { it.id to key(it.id) { installStateOf(it.id, it.packageName, LojaCache.latestCode(it.id, rank)) } }
            // Separa o catálogo em 2 seções:
            //  "t-aparelho"    → jogos cujo estado de instalação não é NotInstalled
            //  "t-disponiveis" → jogos não instalados com minRank compatível com o rank
            val noAparelho = items.filter { installStates[it.id] != InstallState.NotInstalled }
            // The rank check applies only here: with rank 2, not-installed games with minRank 1
            // and 2 are listed and one with minRank 3 is not, while an installed minRank-3 game
            // still shows in the device section.
            val outrosJogos = items.filter { installStates[it.id] == InstallState.NotInstalled && it.minRank <= rank }
            val installedKey = noAparelho.map { it.id }
            // Keyed on the id list, so ensureDetails reruns only when the set or order of ids
            // changes, not on every recomposition.
            LaunchedEffect(installedKey) { ensureDetails(noAparelho, vm) }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = tela.side + 16.dp,
                    end = tela.side + 16.dp,
                    bottom = 28.dp,
                ),
            ) {
                item(key = "titulo") { Titulo() }
                // An empty device section is replaced by the empty-library content, and the
                // available section can still follow it.
                if (noAparelho.isEmpty()) {
                    item(key = "vazio") {
                        Column(Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
                            EmptyLibraryContent(nav)()
                        }
                    }
                } else {
                    // ── Seção do aparelho ──
                    item(key = "t-aparelho") { AparelhoHeader() }
                    // The "a-" and "d-" prefixes keep game keys apart from the fixed keys such as
                    // "titulo" and "vazio".
                    items(noAparelho.size, key = { "a-${noAparelho[it].id}" }) { idx ->
                        LibraryItemContent(noAparelho, installStates, nav)(this, idx)
                    }
                }
                if (outrosJogos.isNotEmpty()) {
                    item(key = "t-disponiveis") { SectionHeader(rank)() }
                    items(outrosJogos.size, key = { "d-${outrosJogos[it].id}" }) { idx ->
                        val g = outrosJogos[idx]
                        LinhaDisponivel(g, OpenLibraryGameAction(nav, g))
                        Spacer(Modifier.height(12.dp))
                    }
                }
                // ── Relatos: só com usuário presente ──
                if (userState.value != null) {
                    // userState.value is read during composition, so signing in or out recomposes
                    // the list and adds or removes this item.
                    item(key = "relatos") { MeusBugsSection(nav)() }
                }
            }
        }
    }
    }

}

/** Cabeçalho da seção dos jogos instalados (ou baixando) neste aparelho. */
@Composable
internal fun AparelhoHeader() {
    SectionTitle("Neste aparelho", Modifier.padding(bottom = 12.dp))
}
