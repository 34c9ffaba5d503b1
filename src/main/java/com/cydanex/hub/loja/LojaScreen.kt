/*
 * Builds the store screen: LojaScreen obtains a CatalogoVm, watches the session user, works out
 * how many grid columns fit, and wraps LojaScreenContent in a pull-to-refresh box. The other
 * composables are building blocks for that content: a header with an avatar or a sign-in pill, a
 * demo strip, a notice card, a featured carousel with automatic paging and page dots, a plans
 * invitation, a loading skeleton, a search field, genre chips, an empty state and section headers.
 * Data comes down as parameters and events go back up as lambdas, so none of these pieces hold
 * catalog state themselves. Destaque and Esqueleto both size their banner with alturaBanner, so
 * the skeleton has the same height as the real banner that replaces it.
 */
package com.cydanex.hub.loja

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Ranks
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.Avatar
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingStars
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.shimmer
import com.cydanex.hub.core.ui.tierStyle
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Loja: destaques em carrossel + grade de jogos com dados do [CatalogoVm].
 * O pull-to-refresh força o recarregamento.
 */
@Composable
fun LojaScreen(nav: NavHostController) {
    // viewModel() scopes the CatalogoVm to the nearest ViewModelStoreOwner, so the same instance
    // survives recomposition and configuration changes.
    val vm: CatalogoVm = viewModel()
    // The State object is kept as well as its value because it is passed on to LojaScreenContent
    // as is, while `user` is read here for the rank and the reload key.
    val userState = Shadow.session.user.collectAsStateWithLifecycle()
    val user by userState
    // Recarrega quando a sessão muda (login/logout).
    LaunchedEffect(user?.id) { vm.load() }
    val tela = rememberTela()
    // A signed-out user counts as rank 0, so any game with a minRank above 0 is shown as locked in
    // Destaque.
    val rank = user?.rank ?: 0
    val gap = 12.dp
    // Usable width is the screen minus 32 dp of side padding. Each column needs 160 dp plus a 12
    // dp gap, and one gap is added back because n columns have only n−1 gaps. For example, a 412
    // dp screen gives (412−32+12)/172 ≈ 2.28, so 2 columns, and an 800 dp screen gives 780/172 ≈
    // 4.53, so 4. The result is clamped to 2..4.
    val colunas = (((tela.width - 32.dp + gap) / (160.dp + gap)).toInt()).coerceIn(2, 4)

    ShadowScreen {
        // The state is remembered outside the box so the same instance drives both the box and the
        // custom indicator.
        val pullState = androidx.compose.material3.pulltorefresh.rememberPullToRefreshState()
        androidx.compose.material3.pulltorefresh.PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = { vm.load(true) },
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .lateraisSeguras(),
            state = pullState,
            indicator = {
                // Indicador no topo; fora da atualização fica recolhido acima da borda.
                androidx.compose.material3.pulltorefresh.PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = vm.refreshing,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .graphicsLayer {
                            // Here `size` is the indicator's own layer size, so moving it up by
                            // one full height is just enough to take it out of view. While
                            // refreshing, the translation stays at its default of 0.
                            if (!vm.refreshing) translationY = -size.height
                        },
                )
            },
        ) {
            LojaScreenContent(tela, userState, nav, vm, colunas, rank)
        }
    }
}

/**
 * The header row holds the mascot, a two-part title with the second word painted by the brand
 * brush, and a one-line tagline. On the right it shows either the avatar or an "Entrar" pill. Both
 * call the same onClick, so the caller decides what a tap opens for each session state.
 */
@Composable
internal fun Topo(user: User?, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Mascot(size = 40.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title column only the leftover width, so the right-hand button
        // keeps its size and the tagline ellipsizes instead of pushing it off.
        Column(Modifier.weight(1f)) {
            Row {
                Text("SHADOW ", maxLines = 1, style = T.h1.copy(fontSize = 22.sp, lineHeight = 24.sp))
                Text("HUB", maxLines = 1, style = T.h1.copy(brush = C.brandBrush, fontSize = 22.sp, lineHeight = 24.sp))
            }
            Text(
                "Ports nativos para Android",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = T.small.copy(fontSize = 12.sp),
            )
        }
        if (user != null) {
            // The 52 dp tap box is larger than the 44 dp avatar centered inside it, which gives a
            // bigger touch target.
            Box(
                Modifier
                    .size(52.dp)
                    .pressable(CircleShape, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Avatar(user.avatarUrl, user.displayName, 44.dp, rank = user.rank)
            }
        } else {
            // Background and border come after pressable, and padding comes last, so the 14 dp is
            // inside the painted pill rather than around it.
            Row(
                Modifier
                    .height(48.dp)
                    .pressable(Radius.pill, onClick = onClick)
                    .background(C.panel.copy(alpha = 0.8f))
                    .border(1.dp, C.line2, Radius.pill)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Person, null, Modifier.size(18.dp), tint = C.accent2)
                Text("Entrar", style = T.label)
            }
        }
    }
}

/**
 * clip comes before background so the tinted fill follows the rounded shape. The inner padding is
 * applied last, after the border.
 */
@Composable
internal fun FaixaDemo() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(Radius.sm)
            .background(C.warn.copy(alpha = 0.1f))
            .border(1.dp, C.warn.copy(alpha = 0.3f), Radius.sm)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Science, null, Modifier.size(16.dp), tint = C.warn)
        Text(
            "Modo demonstração: dados de exemplo e Pix simulado.",
            maxLines = 2,
            style = T.small.copy(color = C.warn),
        )
    }
}

@Composable
internal fun Aviso(text: String) {
    // The bottom padding on the card separates the notice from whatever is composed below it.
    GlassCard(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp),
        shape = Radius.md,
        padding = PaddingValues(14.dp),
        borderColor = C.accent2.copy(alpha = 0.45f),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(Icons.Rounded.Campaign, null, Modifier.size(22.dp), tint = C.accent2)
            Column {
                Eyebrow("Aviso")
                Spacer(Modifier.height(4.dp))
                Text(text, style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp))
            }
        }
    }
}

/** Altura do banner: 16:9 da largura, no máximo 62% da altura da tela e no mínimo 190 dp. */
private fun alturaBanner(largura: Dp, alturaTela: Dp): Dp =
    minOf(largura * 9f / 16f, alturaTela * 0.62f).coerceAtLeast(190.dp)

/**
 * With an empty list the pager has zero pages and no dots are drawn.
 */
@Composable
internal fun Destaques(
    jogos: List<GameSummary>,
    tela: Tela,
    userRank: Int,
    onAbrir: (GameSummary) -> Unit,
) {
    // A single highlight is drawn directly, with no pager, dots or automatic paging, and the early
    // return keeps the rest of the function from composing.
    if (jogos.size == 1) {
        Destaque(jogos[0], tela, userRank) { onAbrir(jogos[0]) }
        return
    }
    val pager = rememberPagerState { jogos.size }
    // This is true only while a finger is dragging the pager.
    val arrastando by pager.interactionSource.collectIsDraggedAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Troca o destaque sozinho enquanto a tela está visível e ninguém arrasta.
    LaunchedEffect(jogos.size, arrastando, lifecycle) {
        // While a drag is in progress the relaunched effect exits at once, so automatic paging
        // stays stopped until the flag turns false.
        if (arrastando) return@LaunchedEffect
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when the lifecycle drops below that state. This pauses the carousel in the background
        // and restarts it on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            destaquesAutoScroll(pager, jogos)
        }
    }
    Column {
        // Keying pages by game id ties each page's state to its game rather than to its position,
        // which matters if the list is reordered.
        HorizontalPager(
            state = pager,
            pageSpacing = 12.dp,
            key = { jogos[it].id },
        ) { pagina ->
            val game = jogos[pagina]
            Destaque(game, tela, userRank) { onAbrir(game) }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each game gets one dot. The current page's dot stretches to 18 dp in the accent
            // color and the rest stay 6 dp circles, so the row follows both swipes and automatic
            // paging.
            for (i in 0 until jogos.size) {
                val ativo = i == pager.currentPage
                Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .height(6.dp)
                        .width(if (ativo) 18.dp else 6.dp)
                        .clip(CircleShape)
                        .background(if (ativo) C.accent else C.line2)
                )
            }
        }
    }
}

@Composable
private fun EtiquetaDestaque(texto: String) {
    // Alpha moves from 0.35 to 1 over 700 ms and back, in reverse mode, so the dot pulses for as
    // long as the tag is composed.
    val alpha by rememberInfiniteTransition(label = "etiqueta").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "ponto",
    )
    Row(
        Modifier
            .clip(Radius.pill)
            .background(Brush.horizontalGradient(listOf(C.ok, C.accent2)))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(C.bg.copy(alpha = alpha))
        )
        Spacer(Modifier.width(6.dp))
        Text(
            texto.uppercase(Locale.ROOT),
            color = C.bg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.8.sp,
            maxLines = 1,
        )
    }
}

/**
 * The box is the banner height plus 96 dp. The image fills only the top part, and the extra space
 * below holds the title and actions over the gradient.
 */
@Composable
private fun Destaque(game: GameSummary, tela: Tela, userRank: Int, onClick: () -> Unit) {
    // On a 412×915 dp screen: 380 × 9/16 = 213.75, and 62% of 915 = 567.3. The minimum is 213.75,
    // which is above 190, so the box is 309.75 dp tall. On a 915×412 landscape screen: 883 × 9/16
    // = 496.7 against 255.4, so the banner is 255.4 dp.
    val altura = alturaBanner(tela.width - 32.dp, tela.height)
    // A game is locked only when its minRank is strictly above the user's rank, so an equal rank
    // counts as allowed.
    val bloqueado = game.minRank > userRank
    val tier = tierStyle(game.minRank)
    Box(
        Modifier
            .fillMaxWidth()
            .height(96.dp + altura)
            .pressable(Radius.lg, onClick = onClick)
            .border(1.dp, C.line2, Radius.lg)
    ) {
        NetImage(
            game.bannerUrl,
            Modifier
                .fillMaxWidth()
                .height(altura)
                .align(Alignment.TopCenter),
            contentDescription = game.title,
        )
        // The overlay covers the whole box. It is transparent at the top, barely tinted up to 42%,
        // and nearly opaque by 78%, so the bottom text stays readable where the image ends.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to C.bg.copy(alpha = 0f),
                        0.42f to C.bg.copy(alpha = 0.1f),
                        0.78f to C.panel.copy(alpha = 0.96f),
                        1f to C.panel,
                    )
                )
        )
        FlowRow(
            Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The first pill is the pulsing tag when a featured label is set, and otherwise a
            // static gold "Em destaque".
            if (game.featuredLabel.isNotBlank()) {
                EtiquetaDestaque(game.featuredLabel)
            } else {
                PillSobreImagem("Em destaque", cor = C.gold)
            }
            // A locked game shows only the exclusive-tier pill, which hides its tag and its beta
            // or alpha pill. The pill's label and color come from tierStyle(minRank).
            if (bloqueado) {
                PillSobreImagem("Exclusivo " + tier.label, cor = tier.color)
            } else {
                if (game.tag.isNotBlank()) PillSobreImagem(game.tag)
                if (game.emBeta()) {
                    // Beta games with a minRank of at least Ranks.SHADOW4 are labeled "Alpha", and
                    // lower ones "Beta".
                    PillSobreImagem(if (game.minRank >= Ranks.SHADOW4) "Alpha" else "Beta", cor = C.gold)
                }
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                game.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = T.hero.copy(fontSize = 28.sp, lineHeight = 31.sp),
            )
            if (game.subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    game.subtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = T.bodyMuted.copy(fontSize = 14.sp),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Stars are drawn only when there is at least one rating, so an average of
                    // zero is never shown as a score.
                    if (game.ratingCount > 0) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RatingStars(game.ratingAvg, size = 15.dp)
                            NotaCurta(game.ratingAvg, game.ratingCount)
                        }
                    } else {
                        Text("Sem avaliações", maxLines = 1, style = T.small)
                    }
                    Spacer(Modifier.height(2.dp))
                    // Non-blank parts are joined. Genre "RPG" with version "1.2" gives "RPG ·
                    // v1.2", a version alone gives "v1.2", and neither gives an empty string,
                    // which skips the Text.
                    val meta = listOfNotNull(
                        game.genre.takeIf { it.isNotBlank() },
                        game.latestVersion.takeIf { it.isNotBlank() }?.let { "v$it" },
                    ).joinToString(" · ")
                    if (meta.isNotEmpty()) {
                        Text(
                            meta,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = T.small.copy(fontSize = 12.sp),
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The button calls the same onClick as tapping anywhere on the banner.
                PrimaryButton("Ver jogo", onClick, height = 48.dp)
            }
        }
    }
}

@Composable
internal fun ConvitePlanos(onClick: () -> Unit) {
    // The card and its button share the same onClick, so a tap anywhere on the card opens the
    // plans.
    GlassCard(
        Modifier.fillMaxWidth(),
        onClick = onClick,
        borderColor = C.gold.copy(alpha = 0.4f),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(C.gold.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(26.dp), tint = C.gold)
            }
            Column(Modifier.weight(1f)) {
                Text("Apoie o Shadow Ports", style = T.h3)
                Spacer(Modifier.height(2.dp))
                Text(
                    "Jogue as versões beta e alpha antes de todo mundo e ajude os próximos ports a saírem.",
                    style = T.small,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        PrimaryButton(
            "Ver planos",
            onClick,
            Modifier.fillMaxWidth(),
            Icons.Rounded.WorkspacePremium,
            gradient = C.goldBrush,
            contentColor = C.bg,
            height = 48.dp,
        )
    }
}

/**
 * The placeholder mirrors the real layout: a banner block with the same height as Destaque, a
 * section-title bar, and a single row of `colunas` cards, each with a 2:3 cover and two text
 * lines, all shimmering. The 12 dp spacing matches the gap used in the column calculation.
 */
@Composable
internal fun Esqueleto(tela: Tela, colunas: Int) {
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .height(alturaBanner(tela.width - 32.dp, tela.height) + 96.dp)
                .clip(Radius.lg)
                .background(C.panel)
                .shimmer()
        )
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier
                .width(180.dp)
                .height(22.dp)
                .clip(Radius.sm)
                .background(C.panel)
                .shimmer()
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            repeat(colunas) {
                // weight(1f) splits the row width equally, and aspectRatio then derives each
                // cover's height from that width.
                Column(Modifier.weight(1f)) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(Radius.md)
                            .background(C.panel)
                            .shimmer()
                    )
                    Spacer(Modifier.height(8.dp))
                    Box(
                        Modifier
                            .fillMaxWidth(0.8f)
                            .height(14.dp)
                            .clip(Radius.sm)
                            .background(C.panel)
                            .shimmer()
                    )
                    Spacer(Modifier.height(6.dp))
                    Box(
                        Modifier
                            .fillMaxWidth(0.5f)
                            .heightIn(min = 12.dp)
                            .height(12.dp)
                            .clip(Radius.sm)
                            .background(C.panel)
                            .shimmer()
                    )
                }
            }
        }
    }
}

/** Busca por título, subtítulo ou gênero no catálogo já carregado. */
@Composable
internal fun BarraBuscaCatalogo(busca: String, onBusca: (String) -> Unit) {
    // The field is controlled: it shows `busca` and reports every edit through onBusca, so the
    // text lives with the caller.
    ShadowField(
        busca,
        onBusca,
        "Buscar jogo",
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        placeholder = "Título ou gênero",
        leadingIcon = Icons.Rounded.Search,
    )
}

/** Categorias (os gêneros do catálogo); tocar a marcada a desmarca. */
@Composable
internal fun FiltrosCatalogo(categorias: List<String>, categoria: String, onCategoria: (String) -> Unit) {
    // horizontalScroll lets a long list of genres scroll sideways instead of wrapping onto new
    // lines.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected only when its text equals `categoria` exactly. It always reports its
        // own name, even when already selected, so clearing the filter on a second tap is up to
        // whoever handles onCategoria.
        categorias.forEach { c ->
            FilterChip(selected = c == categoria, onClick = { onCategoria(c) }, label = { Text(c) })
        }
    }
}

/** Nada para mostrar com a busca/categoria atuais (ou catálogo vazio). */
@Composable
internal fun Vazio(modifier: Modifier = Modifier) {
    // The modifier goes on the wrapping Box, which lets the caller size and place the empty state.
    Box(modifier) { EmptyState("Nenhum jogo encontrado.", "Tente outra categoria ou busca.") }
}

/** Título de seção da grade com uma dica à direita. */
@Composable
internal fun CabecalhoSecao(titulo: String, dica: String) {
    // weight(1f) on the title pushes the hint to the right edge and lets a long title take the
    // remaining width.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(titulo, Modifier.weight(1f), style = T.h2)
        Eyebrow(dica)
    }
}
