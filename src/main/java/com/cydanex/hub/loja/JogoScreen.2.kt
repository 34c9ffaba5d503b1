package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.User

// Adds the sections of the game page to the lazy list.
private fun LazyListScope.addConteudoItems(
    game: Game,
    release: Release?,
    page: CommunityPage?,
    trailerOffset: Float,
    tela: Tela,
    modifier: Modifier,
    controller: NavHostController,
    installList: List<*>,
    installSelection: MutableState<*>,
    installState: InstallState,
    user: User?,
    screenshotIndex: MutableIntState,
    reviews: List<*>,
) {
    // Keys must stay unique across the list. Optional sections are left out rather than added
    // empty.
    item(key = "trailer") {
        TrailerItem(game, trailerOffset, tela)
    }
    item(key = "identidade") {
        IdentidadeItem(game, modifier)
    }
    item(key = "instalar") {
        InstalarItem(controller, game, installList, release, installSelection, installState, user, modifier)
    }
    if (game.screenshots.isNotEmpty()) {
        item(key = "capturas") {
            CapturasItem(modifier, game, tela, screenshotIndex)
        }
    }
    // A release published within the last 14 days is shown near the top.
    val novidadeRecente = release != null && release.publishedAt > 0L &&
        System.currentTimeMillis() - release.publishedAt < 1209600000L
    // Both checks are needed because release is used inside the item below. 1209600000 ms is 14 ×
    // 24 × 3600 × 1000. A publishedAt of zero or less never counts as recent.
    if (novidadeRecente && release != null) {
        item(key = "novidades-recentes") {
            NovidadesRecentesItem(release, modifier)
        }
    }
    if (game.description.isNotBlank()) {
        item(key = "sobre") {
            SobreItem(game, modifier)
        }
    }
    if (game.highlights.isNotEmpty()) {
        item(key = "destaques") {
            DestaquesItem(game, modifier)
        }
    }
    // Requirements are shown when either the minimum or the recommended list has entries.
    if (game.requirementsMin.isNotEmpty() || game.requirementsRec.isNotEmpty()) {
        item(key = "requisitos") {
            RequisitosItem(game, tela, modifier)
        }
    }
    if (game.notes.isNotEmpty()) {
        item(key = "avisos") {
            AvisosItem(game, modifier)
        }
    }
    // The release appears either as the recent section near the top or as this section lower down,
    // never both.
    if (release != null && !novidadeRecente) {
        item(key = "novidades") {
            NovidadesItem(release, modifier)
        }
    }
    item(key = "informacoes") {
        InformacoesItem(game, modifier)
    }
    item(key = "avaliacoes") {
        AvaliacoesItem(game, reviews, controller, user, modifier)
    }
    if (page != null) {
        item(key = "comunidade") {
            ComunidadeItem(page, controller, game, modifier)
        }
    }
    item(key = "bug") {
        BugItem(modifier, controller, user, game)
    }
}
