package com.cydanex.hub.loja

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.T

// Conteudo da pagina do jogo: lista rolavel, header sobreposto que escurece com o scroll e galeria.
@Composable
private fun Conteudo(
    controller: NavHostController,
    game: Game,
    list: List<Review>,
    page: CommunityPage,
    user: User?,
) {
    val tela = rememberTela()
    val listState = rememberLazyListState()
    // A missing user counts as rank 0 when picking the latest code.
    val myRank = user?.rank ?: 0
    val canais = remember(game) { canais(game) }
    // The chosen channel is saved per game id, so opening another game starts again on its first
    // channel. With no channels it falls back to "".
    var canal by rememberSaveable(game.id) { mutableStateOf(canais.firstOrNull()?.channel ?: "") }
    // If the saved channel is no longer offered, the first channel is used instead. release is
    // null only when the game has no channels.
    val release = canais.firstOrNull { it.channel == canal } ?: canais.firstOrNull()
    val installState = installStateOf(game.id, game.packageName, latestCodeFor(game, myRank))
    // -1 = galeria fechada; senao, indice da imagem aberta
    var galeria by rememberSaveable { mutableIntStateOf(-1) }

    // --- hero (colapsa no scroll, sobe sob o header sticky translúcido) ---
    val heroHeight = minOf(tela.width * 9f / 16f, tela.height * 0.62f)
    // The header fades in over 70% of the hero height. For example, a 400dp-wide, 800dp-tall
    // screen gives min(225dp, 496dp) = 225dp, so the fade runs over about 157dp.
    val fadePx = with(LocalDensity.current) { (0.7f * heroHeight).toPx() }
    // 0 no topo da lista, 1 quando o hero ja rolou 70% da altura
    val headerFraction by remember(fadePx) {
        derivedStateOf {
            // Once the hero scrolls off, the scroll offset belongs to the next item, so the
            // fraction is fixed at 1.
            if (listState.firstVisibleItemIndex > 0) 1f
            else (listState.firstVisibleItemScrollOffset / fadePx).coerceIn(0f, 1f)
        }
    }
    val paddedModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)

    // The header and gallery come after the list so they are drawn above it.
    Box(Modifier.fillMaxSize().lateraisSeguras()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = tela.side, end = tela.side, bottom = 32.dp),
        ) {
            // Tapping a hero image opens the gallery at that index.
            item { Hero(game, page, heroHeight, tela) { galeria = it } }

            // Bloco principal (padding horizontal)
            item {
                Column(paddedModifier) {
                    DropdownCanal(canal, canais) { canal = it }

                    release?.let { r ->
                        Spacer(Modifier.height(4.dp))
                        DetalhesPanel(game, r)
                    }

                    CtaPanel(installState, canal, release, user, game, controller)
                }
            }

            item { com.cydanex.hub.loja.components.RelatedSection(game, controller) }
            item { LicensesSection(controller) }

            // Avaliações — nota geral + estrelas, em card
            item { com.cydanex.hub.loja.components.RatingsCard(game, list) }
            item { com.cydanex.hub.loja.components.CommentsSection(page, user, game.packageName) }
        }

        // Header sobreposto: fundo, titulo e linha inferior aparecem conforme o scroll
        Box(
            Modifier.fillMaxWidth().background(C.bg2.copy(alpha = headerFraction * 0.97f))
        ) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().height(56.dp)
                    .padding(start = tela.side + 4.dp, end = tela.side + 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This gives a 48dp touch target around a 38dp visible circle.
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .clickable(role = Role.Button) { controller.popBackStack() },
                    contentAlignment = Alignment.Center,
                ) {
                    // This backdrop fades out as the header background fades in, so the arrow
                    // stays readable over the hero.
                    Box(
                        Modifier.size(38.dp).clip(CircleShape)
                            .background(C.bg.copy(alpha = (1f - headerFraction) * 0.6f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar", tint = C.fg)
                    }
                }
                Spacer(Modifier.width(4.dp))
                Text(
                    game.title,
                    Modifier.weight(1f).graphicsLayer { alpha = headerFraction },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = T.h3,
                )
            }
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(1.dp)
                    .background(C.line.copy(alpha = headerFraction))
            )
        }

        // The gallery is shown only when there are screenshots. coerceAtLeast(0) keeps the index
        // valid during the fade-out after galeria is set back to -1.
        AnimatedVisibility(galeria >= 0 && game.screenshots.isNotEmpty(), enter = fadeIn(), exit = fadeOut()) {
            Galeria(
                game.screenshots, galeria.coerceAtLeast(0),
                onClose = { galeria = -1 },
            )
        }
    }
}
