/*
 * Shows the reviews of one game as a paged list with a star filter. AvaliacoesScreen gets a view
 * model for the game and shows full-screen loading, error or empty states only while no review is
 * loaded. Once reviews exist, the list stays on screen and its last row shows paging progress,
 * errors and the end. The star filter is a saved int where 0 means all, and it filters only the
 * reviews already loaded. FiltroEstrelas draws the chips and hands the choice back, ReviewCard
 * draws each review, and RespostaDev draws the developer reply inside a card.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Avatar
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.LoadingState
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingStars
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TierBadge
import com.cydanex.hub.core.ui.TopBar

/** Avaliações de um jogo, com filtro por número de estrelas. */
@Composable
fun AvaliacoesScreen(nav: NavHostController, gameId: String) {
    // The key includes gameId so each game gets its own view model in the store; with a fixed key,
    // opening a second game would reuse the first game's list.
    val vm: AvaliacoesVm = viewModel(key = "avaliacoes-$gameId") { AvaliacoesVm(gameId) }
    // Keyed on Unit, so onShow runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.onShow() }
    val tela = rememberTela()
    // rememberSaveable keeps the chosen filter across configuration changes; values 1 to 5 must
    // equal review.stars exactly.
    var filtro by rememberSaveable { mutableIntStateOf(0) } // 0 = todas
    // Recomputed on every recomposition over the loaded items only: with 20 loaded reviews and
    // none at 1 star, choosing 1 shows nothing even if later pages have some.
    val visiveis = if (filtro == 0) vm.items else vm.items.filter { it.stars == filtro }
    // Null when the game's details are not in LojaCache, and then the header shows no title line.
    val titulo = LojaCache.details[gameId]?.title

    ShadowScreen {
        Column(Modifier.fillMaxSize().lateraisSeguras()) {
            TopBar("Avaliações", onBack = { nav.popBackStack() })
            // The branches are checked in order and all but the last need an empty list, so with
            // reviews loaded, loading and errors surface in the "fim" row instead.
            when {
                vm.items.isEmpty() && vm.loading -> LoadingState()
                vm.items.isEmpty() && vm.error != null -> ErrorState(vm.error!!, { vm.reload() })
                vm.items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    EmptyState(
                        title = "Ninguém avaliou ainda",
                        message = "Jogou? Conte para a galera como está rodando no seu aparelho.",
                        action = "Avaliar",
                        onAction = {
                            nav.abrir(if (Shadow.session.isLoggedIn) Routes.avaliar(gameId) else "entrar")
                        },
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = tela.side + 16.dp, end = tela.side + 16.dp,
                        top = 4.dp, bottom = 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The title and chips sit in the list as a keyed item, so they scroll away
                    // with the reviews.
                    item(key = "filtro") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (titulo != null) {
                                Text(
                                    titulo,
                                    style = T.small,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            FiltroEstrelas(
                                stars = filtro,
                                onSelect = { filtro = it },
                            )
                        }
                    }
                    // Review ids are used as keys, so they must be unique among the loaded items.
                    // A user with an empty id produces no navigation on tap.
                    items(visiveis, key = { it.id }) { review ->
                        ReviewCard(review, onUser = { review.user.id.takeIf(String::isNotEmpty)?.let { nav.abrir(Routes.usuario(it)) } })
                    }
                    // Here the list is not empty, so an empty result means a filter is set. While
                    // more pages remain, this message stays hidden and the footer keeps paging.
                    if (visiveis.isEmpty() && !vm.hasMore && !vm.loading) {
                        item(key = "sem-filtro") {
                            // Pluralises on the count: filtro 1 gives "1 estrela", filtro 3 gives
                            // "3 estrelas".
                            EmptyState(message = "Nenhuma avaliação com $filtro estrela${if (filtro > 1) "s" else ""} nas avaliações carregadas.")
                        }
                    }
                    // The footer runs paging: a spinner while loading, a retry that calls loadMore
                    // after an error, an automatic load while hasMore is true, and otherwise the
                    // end text.
                    item(key = "fim") {
                        if (vm.loading) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.Center) {
                                CircularProgressIndicator(color = C.accent, strokeWidth = 2.dp,
                                    modifier = Modifier.size(22.dp))
                            }
                        } else if (vm.error != null) {
                            ErrorState(vm.error!!, { vm.loadMore() })
                        } else if (vm.hasMore) {
                            // The effect starts when this branch is composed, which a LazyColumn
                            // does only when the footer is laid out. It restarts when the item
                            // count changes, so paging follows scrolling.
                            LaunchedEffect(vm.items.size) { vm.loadMore() }
                        } else if (vm.items.isNotEmpty() && filtro == 0) {
                            Text(
                                "Fim das avaliações",
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                textAlign = TextAlign.Center,
                                style = T.small,
                                color = C.dim,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Chips de filtro por número de estrelas (0 = todas). */
@Composable
internal fun FiltroEstrelas(
    stars: Int,
    onSelect: (Int) -> Unit,
) {
    // Scrolls sideways so the six chips stay on one row on narrow screens.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // "All" comes first, then 5 down to 1. The value is passed unchanged to onSelect and
        // compared with the current filter.
        for (option in listOf(0, 5, 4, 3, 2, 1)) {
            val active = option == stars
            // The 48dp minimum height includes the 5dp vertical padding applied before the clip,
            // so the drawn pill is shorter than the row.
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .padding(vertical = 5.dp)
                    .clip(Radius.pill)
                    .background(if (active) C.gold.copy(alpha = 0.16f) else C.panel.copy(alpha = 0.70f))
                    .border(1.dp, if (active) C.gold else C.line2, Radius.pill)
                    .clickable(role = Role.Tab) { onSelect(option) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = if (option == 0) "Todas" else option.toString(),
                    style = T.label.copy(color = if (active) C.gold else C.fg),
                )
                // The "Todas" chip has no star icon.
                if (option > 0) {
                    Icon(
                        Icons.Rounded.Star,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = if (active) C.gold else C.muted,
                    )
                }
            }
        }
    }
}

/** Cartão de uma avaliação: autor, nota, data, texto, versão e resposta do desenvolvedor. */
@Composable
fun ReviewCard(
    review: Review,
    onUser: () -> Unit,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Reviews by the current user get an accent border in place of the plain line colour.
    GlassCard(
        modifier = modifier.fillMaxWidth(),
        shape = Radius.md,
        padding = PaddingValues(14.dp),
        borderColor = if (review.mine) C.accent.copy(alpha = 0.5f) else C.line,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 48dp clickable circle wraps the 42dp avatar, giving a bigger tap area than the
            // picture itself.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClickLabel = "Ver o perfil", role = Role.Button, onClick = onUser),
                contentAlignment = Alignment.Center,
            ) {
                Avatar(review.user.avatarUrl, review.user.displayName, 42.dp, rank = review.user.rank)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill false lets a long name shrink and end in an ellipsis so the
                    // tier badge keeps its space, without stretching a short name.
                    Text(
                        review.user.displayName,
                        modifier = Modifier.weight(1f, fill = false),
                        style = T.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A rank of zero or below shows no badge.
                    if (review.user.rank > 0) {
                        TierBadge(review.user.rank)
                    }
                }
                Spacer(Modifier.height(3.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RatingStars(review.stars.toFloat(), size = 14.dp)
                    // When updatedAt is set, this shows "editada" plus the time since the edit;
                    // otherwise it shows the time since creation.
                    Text(
                        review.updatedAt?.let { "editada " + Fmt.ago(it) } ?: Fmt.ago(review.createdAt),
                        style = T.small.copy(fontSize = 12.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        if (review.mine) {
            Spacer(Modifier.height(8.dp))
            Pill("Sua avaliação", color = C.accent)
        }
        // Blank text leaves no gap. The maxLines default of Int.MAX_VALUE means no limit unless a
        // caller passes one.
        if (review.text.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                review.text,
                style = T.body.copy(fontSize = 14.sp, lineHeight = 21.sp),
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // isNullOrBlank hides the version line both when the field is missing and when it holds
        // only whitespace.
        if (!review.versionName.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Versão ${review.versionName}",
                style = T.mono.copy(color = C.dim, fontSize = 11.sp),
            )
        }
        // The reply box appears only for a non-blank reply.
        if (!review.devReply.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            RespostaDev(review.devReply!!)
        }
    }
}

/** Caixa destacada com a resposta do desenvolvedor a uma avaliação. */
@Composable
fun RespostaDev(text: String, modifier: Modifier = Modifier) {
    // The clip comes before the background so the fill follows the rounded shape, and the border
    // uses the same shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(C.accent.copy(alpha = 0.1f))
            .border(1.dp, C.accent.copy(alpha = 0.35f), Radius.sm)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no description because the heading text beside it already names the box.
        Icon(
            Icons.Rounded.SupportAgent,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = C.accent,
        )
        Column {
            Eyebrow("Resposta do desenvolvedor", color = C.accent)
            Spacer(Modifier.height(4.dp))
            Text(text, style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp))
        }
    }
}
