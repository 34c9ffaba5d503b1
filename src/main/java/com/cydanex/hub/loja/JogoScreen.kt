/*
 * Renders a game's detail page, from a loading skeleton or an error with retry through to the full
 * content. JogoScreen reads the game from a per-game JogoVm and the session user, then hands a
 * loaded Game to Conteudo. Conteudo builds a lazy list under an overlaid header that fades in with
 * scroll, plus a full-screen gallery overlay. addConteudoItems decides which keyed sections enter
 * that list and in what order, and the section composables draw from Game, Release, review and
 * community data. The chosen channel and the open screenshot index are saveable state in Conteudo,
 * passed down as MutableState so sections deeper in the list can change them.
 */
package com.cydanex.hub.loja

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RateReview
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.RatingSummary
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.Spec
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingStars
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.shimmer
import kotlin.comparisons.minOf
import kotlin.text.isBlank
import kotlin.text.trim

/**
 * Shows a back bar with a shimmer skeleton while loading, a back bar with a retry button on
 * failure, and the full page once the game is loaded.
 */
@Composable
fun JogoScreen(nav: NavHostController, gameId: String) {
    // One ViewModel per game, keyed by its id
    val vm: JogoVm = viewModel(key = "jogo-$gameId") { JogoVm(gameId) }
    // Collected with lifecycle awareness, so the user value stops updating while the screen is
    // below the started state and resumes when it comes back.
    val user by Shadow.session.user.collectAsStateWithLifecycle()

    // Reload when the signed-in user or their rank changes
    LaunchedEffect(user?.id, user?.rank) {
        // The effect also runs on first composition, so this is the initial load as well as the
        // reload; a signed-out session passes null.
        vm.load(user?.id)
    }

    ShadowScreen {
        when (val game = vm.game) {
            is Async.Loading -> Column(Modifier.fillMaxSize().lateraisSeguras()) {
                TopBar("", { nav.popBackStack() })
                Esqueleto()
            }
            is Async.Err -> Column(Modifier.fillMaxSize().lateraisSeguras()) {
                TopBar("", { nav.popBackStack() })
                // Retry passes the current user id, the same argument the effect uses, so a manual
                // retry asks for the same data as the automatic load.
                ErrorState(game.message, { vm.load(user?.id) })
            }
            is Async.Ok -> Conteudo(nav, game.data, vm.recentes, vm.comunidade, user)
        }
    }
}

// Conteudo da pagina do jogo: lista rolavel, header sobreposto que escurece com o scroll e galeria.
@Composable
private fun Conteudo(
    controller: NavHostController,
    game: Game,
    list: List<Review>,
    page: CommunityPage?,
    user: User?,
) {
    // Screen metrics drive the side padding and the hero sizing below.
    val tela = rememberTela()
    val listState = rememberLazyListState()
    val myRank = user?.rank ?: 0
    // Channels are recomputed only when a different Game object arrives, not on every
    // recomposition.
    val canais = remember(game) { game.canais() }
    // The chosen channel is saved per game id, so it survives configuration changes and resets to
    // the first channel when another game opens; a game with no channels starts with an empty
    // string.
    val canal = rememberSaveable(game.id) { mutableStateOf(canais.firstOrNull()?.channel ?: "") }
    // If the saved channel is not among the current releases, the first release is used instead;
    // release is null only when the game has no channels, which hides the install panel and both
    // release-notes sections.
    val release = canais.firstOrNull { it.channel == canal.value } ?: canais.firstOrNull()
    // Uses the user's rank, 0 when signed out, to pick the code passed to the install-state lookup
    // along with game id and package name.
    val installState = installStateOf(game.id, game.packageName, game.latestCodeFor(myRank))
    // -1 = galeria fechada; senao, indice da imagem aberta
    val galeria = rememberSaveable { mutableIntStateOf(-1) }

    // --- hero (colapsa no scroll, sobe sob o header sticky translúcido) ---
    val heroHeight = minOf(tela.width * 9f / 16f, tela.height * 0.62f)
    // Hero height is the smaller of 16:9 of the width and 62% of the height: a 400dp by 700dp
    // screen gives min(225dp, 434dp) = 225dp, so the fade completes after 157.5dp; it is converted
    // to pixels because list scroll offsets are in pixels.
    val fadePx = with(LocalDensity.current) { (0.7f * heroHeight).toPx() }
    // 0 no topo da lista, 1 quando o hero ja rolou 70% da altura
    val headerFraction by remember(fadePx) {
        // Keyed on fadePx so the derived value is rebuilt when the hero height changes, for
        // example on rotation; once the first item is off screen the value stays at 1 and further
        // scrolling no longer changes it.
        derivedStateOf {
            // Example: with fadePx 300, an offset of 150 gives 0.5 and an offset of 450 is clamped
            // to 1.
            if (listState.firstVisibleItemIndex > 0) 1f
            else (listState.firstVisibleItemScrollOffset / fadePx).coerceIn(0f, 1f)
        }
    }
    // Shared section modifier: full width with a 16dp inset added on top of the list's tela.side
    // content padding.
    val paddedModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)

    // Children stack in order, so the header draws over the list and the gallery draws over both.
    Box(Modifier.fillMaxSize().lateraisSeguras()) {
        // The list is inset by the status bar so its first item starts below it while the header
        // overlay sits on top.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = tela.side, end = tela.side, bottom = 32.dp),
            // Trailer no topo, depois identidade, instalar, capturas (o toque abre a galeria) e as seções.
            content = ConteudoListaJogo(
                game, release, page, heroHeight, tela, paddedModifier, controller,
                canais, canal, installState, user, galeria, list,
            ),
        )

        // Header sobreposto: fundo, titulo e linha inferior aparecem conforme o scroll
        Box(
            Modifier.fillMaxWidth().background(C.bg2.copy(alpha = headerFraction * 0.97f))
        ) {
            // Only this Row is inset by the status bar, so the background of the enclosing box
            // also tints the area under the status bar as the header becomes opaque.
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().height(56.dp)
                    .padding(start = tela.side + 4.dp, end = tela.side + 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 48dp circular touch target wraps a smaller 38dp visual circle.
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .clickable(role = Role.Button) { controller.popBackStack() },
                    contentAlignment = Alignment.Center,
                ) {
                    // Backdrop alpha is (1 − fraction) × 0.6: 0.6 at the top so the arrow stays
                    // legible over the hero image, falling to 0 once the header background is
                    // opaque.
                    Box(
                        Modifier.size(38.dp).clip(CircleShape)
                            .background(C.bg.copy(alpha = (1f - headerFraction) * 0.6f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar", tint = C.fg)
                    }
                }
                Spacer(Modifier.width(4.dp))
                // The title takes the remaining width and its alpha is set inside graphicsLayer,
                // so scrolling changes only drawing and not layout.
                Text(
                    game.title,
                    Modifier.weight(1f).graphicsLayer { alpha = headerFraction },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = T.h3,
                )
            }
            // A 1dp bottom divider that fades in together with the header background.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(1.dp)
                    .background(C.line.copy(alpha = headerFraction))
            )
        }

        // The gallery opens only when an index is set and the game has screenshots.
        AnimatedVisibility(galeria.intValue >= 0 && game.screenshots.isNotEmpty(), enter = fadeIn(), exit = fadeOut()) {
            // During the fade-out the index has already been reset to −1, so coerceAtLeast(0)
            // keeps the exiting content on a valid index.
            Galeria(
                game.screenshots, galeria.intValue.coerceAtLeast(0),
                onClose = { galeria.intValue = -1 },
            )
        }
    }
}

// Adds the sections of the game page to the lazy list.
internal fun LazyListScope.addConteudoItems(
    game: Game,
    release: Release?,
    page: CommunityPage?,
    alturaTopo: Dp,
    tela: Tela,
    modifier: Modifier,
    controller: NavHostController,
    installList: List<Release>,
    installSelection: MutableState<String>,
    installState: InstallState,
    user: User?,
    screenshotIndex: MutableIntState,
    reviews: List<Review>,
) {
    // Stable keys keep each section's item identity while the conditional sections below appear or
    // disappear.
    item(key = "trailer") {
        JogoScreenTrailerItem(game, alturaTopo, tela)
    }
    item(key = "identidade") {
        ItemIdentidade(game, modifier)
    }
    // The install panel exists only when a release was resolved for the selected channel.
    if (release != null) {
        item(key = "instalar") {
            ItemInstalar(controller, game, installList, release, installSelection, installState, user, modifier)
        }
    }
    if (game.screenshots.isNotEmpty()) {
        item(key = "capturas") {
            // Receives the screen width and the shared gallery index, through which a tap can open
            // Galeria in Conteudo.
            CapturasItem(modifier, game, tela.width, screenshotIndex)
        }
    }
    // A release published within the last 14 days is shown near the top.
    val novidadeRecente = release != null && release.publishedAt > 0L &&
        System.currentTimeMillis() - release.publishedAt < 1209600000L
    // 1,209,600,000 ms is 14 × 24 × 3,600 × 1,000. A publishedAt of 0 or less counts as unknown
    // and never as recent, so with a release exactly one of this early item and the later
    // "novidades" item is added.
    if (novidadeRecente && release != null) {
        item(key = "novidades-recentes") {
            NovidadesItem(modifier, release)
        }
    }
    if (game.description.isNotBlank()) {
        item(key = "sobre") {
            SobreItem(modifier, game)
        }
    }
    if (game.highlights.isNotEmpty()) {
        item(key = "destaques") {
            DestaquesItem(modifier, game)
        }
    }
    // Added when either list has entries; Requisitos copes with one list being empty.
    if (game.requirementsMin.isNotEmpty() || game.requirementsRec.isNotEmpty()) {
        item(key = "requisitos") {
            RequisitosItem(modifier, game, tela.width)
        }
    }
    if (game.notes.isNotEmpty()) {
        item(key = "avisos") {
            AvisosItem(modifier, game)
        }
    }
    // The complement of the recent case: an older release, or one without a date, shows its notes
    // further down the page.
    if (release != null && !novidadeRecente) {
        item(key = "novidades") {
            JogoScreenNovidadesItem(release, modifier)
        }
    }
    // Information, reviews and the action item are always present; the community preview needs a
    // loaded page.
    item(key = "informacoes") {
        JogoScreenInformacoesItem(game, modifier)
    }
    item(key = "avaliacoes") {
        JogoScreenAvaliacoesItem(game, reviews, controller, user, modifier)
    }
    if (page != null) {
        item(key = "comunidade") {
            JogoScreenComunidadeItem(page, controller, game, modifier)
        }
    }
    item(key = "bug") {
        ItemAcao(modifier, controller, user, game)
    }
}

/** Identidade: capa + título + subtítulo + pills + avaliação. */
@Composable
internal fun Identidade(game: Game, modifier: Modifier) {
    // A fixed 104dp cover at 2:3, about 156dp tall, sits beside a weighted text column that takes
    // the rest of the width.
    Row(modifier, verticalAlignment = Alignment.Top) {
        NetImage(
            url = game.coverUrl,
            modifier =
                Modifier.width(104.dp).aspectRatio(2f / 3f).clip(Radius.md)
                    .border(1.dp, C.line2, Radius.md),
            contentDescription = "Capa de ${game.title}",
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(game.title, style = T.h1, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (game.subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    game.subtitle,
                    style = T.bodyMuted.copy(fontSize = 14.sp, lineHeight = 19.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Status is compared as exact strings; any other status value adds no pill, and at
                // most one of these two can show.
                if (game.status == "em_breve") Pill("Em breve", color = C.hot)
                if (game.status == "beta") Pill("Beta", color = C.gold)
                if (game.tag.isNotBlank()) Pill(game.tag)
                if (game.genre.isNotBlank()) Pill(game.genre, color = C.accent)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no ratings, empty stars and a placeholder replace an average that would
                // otherwise read as zero.
                if (game.rating.count > 0) {
                    Text(Fmt.rating(game.rating.avg), style = T.number.copy(fontSize = 20.sp))
                    Column {
                        RatingStars(game.rating.avg, size = 14.dp)
                        Text(
                            fmtAvaliacoes(game.rating.count),
                            style = T.small.copy(fontSize = 12.sp),
                            maxLines = 1,
                        )
                    }
                } else {
                    RatingStars(0f, size = 14.dp)
                    Text("Sem avaliações ainda", style = T.small.copy(fontSize = 12.sp), maxLines = 1)
                }
            }
        }
    }
}

@Composable
internal fun Sobre(texto: String, root: Modifier) {
    // The expanded flag is saveable across configuration changes, while the overflow flag is plain
    // remember because the next layout measures it again.
    var expandido by rememberSaveable { mutableStateOf(false) }
    // Só mostra o atalho "Ler mais" se o texto realmente estourar o limite de linhas.
    var estourou by remember { mutableStateOf(false) }

    Column(
        root.animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Sobre o jogo")
        Spacer(Modifier.height(10.dp))
        // Collapsed text is capped at 6 lines; overflow is measured only in that collapsed layout,
        // so estourou keeps its result while the text is expanded.
        Text(
            text = texto.trim(),
            style = T.body.copy(color = C.fg.copy(alpha = 0.9f)),
            maxLines = if (expandido) Int.MAX_VALUE else 6,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expandido) estourou = it.hasVisualOverflow },
        )
        // The link stays visible while expanded so the text can be collapsed again, even though
        // the expanded layout no longer overflows.
        if (estourou || expandido) {
            val alternar = { expandido = !expandido }
            // heightIn(min = 44dp) plus 12dp vertical padding keeps the touch target at least 44dp
            // tall around a short label.
            Text(
                text = if (expandido) "Ler menos" else "Ler mais",
                style = T.label.copy(color = C.accent2),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .heightIn(min = 44.dp)
                    .clip(Radius.sm)
                    .clickable(
                        role = Role.Button,
                        onClick = alternar,
                    )
                    .padding(horizontal = 2.dp, vertical = 12.dp),
            )
        }
    }
}

/** Escolhe um ícone representativo a partir do texto do destaque. */
private fun iconeDestaque(texto: String): ImageVector {
    // Lowercased with Locale.ROOT so matching does not depend on the device locale; all keywords
    // are lowercase, including the accented ones.
    val t = texto.lowercase(java.util.Locale.ROOT)
    // The first matching branch wins, so order settles overlaps: "Salvar em 1080p" hits "salv" and
    // gets Save before the resolution check is reached; text matching nothing gets AutoAwesome.
    return when {
        listOf("fps", "desempenho", "rápid", "fluido", "nativo").any { t.contains(it) } -> Icons.Rounded.Speed
        listOf("controle", "gamepad", "toque", "botões").any { t.contains(it) } -> Icons.Rounded.SportsEsports
        listOf("save", "salv", "progresso").any { t.contains(it) } -> Icons.Rounded.Save
        listOf("resolu", "tela", "widescreen", "720", "1080", "4k").any { t.contains(it) } -> Icons.Rounded.AspectRatio
        listOf("som", "áudio", "audio", "dublag", "música").any { t.contains(it) } -> Icons.AutoMirrored.Rounded.VolumeUp
        listOf("legenda", "portugu", "idioma", "tradu").any { t.contains(it) } -> Icons.Rounded.Translate
        listOf("online", "multiplayer", "jogadores", "versus").any { t.contains(it) } -> Icons.Rounded.Groups
        listOf("baixa", "download", "dados", "atualiza").any { t.contains(it) } -> Icons.Rounded.CloudDownload
        else -> Icons.Rounded.AutoAwesome
    }
}

// "Destaques" section: a titled card listing one row per highlighted item,
// each with its own icon and text, separated by thin divider lines.
@Composable
internal fun Destaques(itens: List<String>, modifier: Modifier) {
    Column(modifier) {
        SectionTitle("Destaques")
        Spacer(Modifier.height(12.dp))
        GlassCard(
            Modifier.fillMaxWidth(),
            shape = Radius.md,
            padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        ) {
            // A divider is drawn before every item except the first, so dividers only separate
            // rows.
            itens.forEachIndexed { i, item ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                Row(
                    Modifier.padding(vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(34.dp).clip(Radius.sm)
                            .background(C.accent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no content description; the text beside it carries the
                        // meaning.
                        Icon(iconeDestaque(item), null, modifier = Modifier.size(19.dp), tint = C.accent2)
                    }
                    Text(item, Modifier.weight(1f), style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp))
                }
            }
        }
    }
}

@Composable
internal fun Requisitos(
    min: List<Spec>,
    rec: List<Spec>,
    compare: Boolean,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        SectionTitle("Requisitos")
        Spacer(Modifier.height(12.dp))

        // The side-by-side table is used only when requested and both lists have entries;
        // otherwise each non-empty list gets its own card.
        if (compare && min.isNotEmpty() && rec.isNotEmpty()) {
            // Side-by-side table: one row per label found in either list
            val rotulos = (min.map { it.label } + rec.map { it.label }).distinct()
            GlassCard(Modifier.fillMaxWidth(), shape = Radius.md, padding = PaddingValues(0.dp)) {
                Row(
                    Modifier.fillMaxWidth().background(C.panelHi)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // A 0.7 weight spacer lines the column headers up with the 0.7 label column in
                    // the rows below.
                    Spacer(Modifier.weight(0.7f))
                    Eyebrow("Mínimo", Modifier.weight(1f), color = C.warn)
                    Eyebrow("Recomendado", Modifier.weight(1f), color = C.ok)
                }
                rotulos.forEachIndexed { i, rotulo ->
                    if (i > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(rotulo, Modifier.weight(0.7f), style = T.small)
                        // find returns the first Spec with that label, so a label repeated within
                        // one list shows only its first value.
                        Text(
                            min.find { it.label == rotulo }?.value ?: "—",
                            Modifier.weight(1f),
                            style = T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        )
                        Text(
                            rec.find { it.label == rotulo }?.value ?: "—",
                            Modifier.weight(1f),
                            style = T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        )
                    }
                }
            }
        } else {
            if (min.isNotEmpty()) TabelaSpecs("Mínimo", C.warn, min)
            // The spacer appears only when both cards are drawn, keeping them apart.
            if (min.isNotEmpty() && rec.isNotEmpty()) Spacer(Modifier.height(12.dp))
            if (rec.isNotEmpty()) TabelaSpecs("Recomendado", C.ok, rec)
        }
    }
}

@Composable
private fun TabelaSpecs(titulo: String, cor: Color, specs: List<Spec>) = GlassCard(
    Modifier.fillMaxWidth(),
    shape = Radius.md,
    padding = PaddingValues(16.dp),
) {
    Eyebrow(titulo, color = cor)
    Spacer(Modifier.height(10.dp))
    // The label column gets weight 1 and the value 1.3, so labels take about 43% of the row width.
    specs.forEachIndexed { i, spec ->
        if (i > 0) Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text(spec.label, Modifier.weight(1f), style = T.small)
            Text(spec.value, Modifier.weight(1.3f), style = T.body.copy(fontSize = 14.sp))
        }
        // A divider and a spacer follow every row except the last.
        if (i < specs.lastIndex) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Spacer(Modifier.height(8.dp))
        }
    }
}

// ============================== Tabela de specs ======================================

@Composable
private fun TabelaSpecsComFaixa(titulo: String, cor: Color, specs: List<Spec>) {
    // Zero card padding lets the header band span edge to edge; the band and each row add their
    // own 14dp horizontal insets.
    GlassCard(Modifier.fillMaxWidth(), shape = Radius.md, padding = PaddingValues(0.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(C.panelHi)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Eyebrow(titulo, color = cor)
        }
        specs.forEachIndexed { i, s ->
            // Thin divider between rows
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Label and value split the row 42/58, the same split Informacoes uses.
                Text(
                    s.label,
                    modifier = Modifier.weight(0.42f),
                    style = T.small,
                )
                Text(
                    s.value,
                    modifier = Modifier.weight(0.58f),
                    style = T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                )
            }
        }
    }
}

// ============================== Avisos importantes ===================================

@Composable
internal fun Avisos(avisos: List<String>, modifier: Modifier) {
    // One accent color serves as icon tint, 7% background fill and 28% border.
    val mag = C.accent2
    Column(
        modifier = modifier
            .clip(Radius.md)
            .background(mag.copy(alpha = 0.07f))
            .border(1.dp, mag.copy(alpha = 0.28f), Radius.md)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One row per notice; the icon is nudged down 1dp to sit level with the first line of
        // text.
        avisos.forEach { a ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Info,
                    contentDescription = null,
                    tint = mag,
                    modifier = Modifier.padding(top = 1.dp).size(18.dp),
                )
                Text(
                    a,
                    modifier = Modifier.weight(1f),
                    style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
                )
            }
        }
    }
}

/** Bloco "Novidades da versão": versão em destaque + notas. */
@Composable
internal fun Novidades(release: Release, modifier: Modifier = Modifier, recente: Boolean = false) {
    Column(modifier) {
        SectionTitle("Novidades da versão")
        Spacer(Modifier.height(12.dp))
        GlassCard(Modifier.fillMaxWidth(), shape = Radius.md) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The version name is shown with a "v" prefix, next to a pill for its channel.
                Text("v${release.versionName}", style = T.h3)
                Pill(channelLabel(release.channel), color = channelColor(release.channel))
                // The "NOVA" pill appears only when the caller marks the release as recent.
                if (recente) Pill("NOVA", color = C.hot)
            }
            Spacer(Modifier.height(4.dp))
            // takeIf drops non-positive timestamps and sizes, so the line holds date, size, both
            // joined by " · ", or nothing, in which case it is skipped.
            val sub = listOfNotNull(
                release.publishedAt.takeIf { it > 0 }?.let { Fmt.date(it) },
                release.sizeBytes.takeIf { it > 0 }?.let { Fmt.bytes(it) },
            ).joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, style = T.mono.copy(color = C.muted, fontSize = 12.sp))
            Spacer(Modifier.height(10.dp))
            // Blank notes become a placeholder in muted color; the color test on the untrimmed
            // notes agrees with the trim, since isBlank ignores whitespace.
            val notas = release.notes.trim().ifEmpty { "Sem notas para esta versão." }
            Text(notas, style = T.body.copy(
                color = if (release.notes.isBlank()) C.muted else C.fg,
                fontSize = 14.sp, lineHeight = 21.sp))
        }
    }
}

// Lists the game's non-empty details as label/value rows inside a card
@Composable internal fun Informacoes(game: Game, modifier: Modifier) {
    // Blank text fields and a non-positive updatedAt are dropped, while the package row is always
    // included, so the card never has zero rows.
    val linhas = listOfNotNull(
        game.developer.takeIf { !it.isBlank() }?.let { "Desenvolvedor" to it },
        game.originalPlatform.takeIf { !it.isBlank() }?.let { "Plataforma original" to it },
        game.genre.takeIf { !it.isBlank() }?.let { "Gênero" to it },
        "Pacote" to game.packageName,
        game.updatedAt.takeIf { it > 0 }?.let { "Atualizado em" to Fmt.date(it) },
    )
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionTitle("Informações"); Spacer(Modifier.height(12.dp))
        GlassCard(Modifier.fillMaxWidth(), shape = Radius.md, padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
            // Each row is destructured from a label/value pair; a divider precedes every row after
            // the first.
            linhas.forEachIndexed { i, (k, v) ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(k, style = T.small, modifier = Modifier.weight(0.42f))
                    // The package row is recognised by its label string and set in monospace, so
                    // renaming that label drops the special style.
                    Text(
                        v,
                        style = if (k == "Pacote") T.mono.copy(fontSize = 12.sp)
                                else T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        modifier = Modifier.weight(0.58f),
                    )
                }
            }
        }
    }
}

@Composable
internal fun SecaoAvaliacoes(
    game: Game,
    list: List<Review>,
    onAvaliar: () -> Unit, onVerTodas: () -> Unit, onUserClick: (String) -> Unit,
    modifier: Modifier,
) {
    // ─── Avaliações ───
    Column(modifier) {
        // The header's "Ver todas" action appears only when the game has at least one rating.
        SectionTitle(
            title = "Avaliações",
            action = if (game.rating.count > 0) "Ver todas" else null,
            onAction = onVerTodas,
        )

        Spacer(Modifier.height(12.dp))

        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            shape = Radius.md,
        ) {
            // ── Quadro de Resumo ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.width(104.dp),
                ) {
                    // A dash replaces the average when there are no ratings; the stars below are
                    // still drawn from avg.
                    Text(
                        text = if (game.rating.count > 0) {
                            Fmt.rating(game.rating.avg)
                        } else "—",
                        style = T.hero.copy(fontSize = 44.sp, lineHeight = 46.sp),
                    )
                    RatingStars(value = game.rating.avg, size = 15.dp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = fmtAvaliacoes(game.rating.count),
                        maxLines = 1,
                        style = T.small.copy(fontSize = 12.sp),
                    )
                }
                Spacer(Modifier.width(14.dp))
                Histograma(
                    summary = game.rating,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(14.dp))

            // Both buttons call onAvaliar; only the label and style differ depending on whether
            // the user already reviewed.
            if (game.myReview != null) {
                GhostButton(
                    text = "Editar sua avaliação",
                    onClick = onAvaliar,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Edit,
                )
            } else {
                PrimaryButton(
                    text = "Avaliar",
                    onClick = onAvaliar,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.RateReview,
                    height = 48.dp,
                )
            }
        }

        // The user's own review first, then the others, at most three in all
        val reviewsList = (
            listOfNotNull(game.myReview?.copy(mine = true)) +
                list.filter { it.id != game.myReview?.id }
            ).take(3)

        // The user's review is copied with mine = true and the same id is filtered out of the list
        // so it cannot appear twice: myReview "a" with list [a, b, c, d] shows a (mine), b, c.
        reviewsList.forEach { r ->
            Spacer(Modifier.height(12.dp))
            // Remembered per review and callback, so each card gets a stable click lambda across
            // recompositions.
            val clickHandler = remember(r, onUserClick) {
                { onUserClick(r.user.id) }
            }
            ReviewCard(review = r, onUser = clickHandler, maxLines = 6)
        }

        // The bottom button shows only when more ratings exist than cards shown: count 10 with 3
        // cards shows it, count 2 with 2 cards hides it; count is ratings, not reviews.
        val showVerTodas = game.rating.count > reviewsList.size && reviewsList.isNotEmpty()

        if (showVerTodas) {
            Spacer(Modifier.height(12.dp))
            GhostButton(
                text = "Ver todas as avaliações",
                onClick = onVerTodas,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// --- Seção da comunidade --------------------------------------------------------------------

/** Prévia da comunidade: até três mensagens em dia e um atalho para a comunidade completa. */
@Composable
internal fun SecaoComunidade(
    page: CommunityPage?,
    onVerTudo: () -> Unit,
    onPostClick: (String) -> Unit,
    onAuthorClick: (String) -> Unit,
    modifier: Modifier
) {
    // A null page yields an empty post list; the posts are filtered through
    // ComunidadeMemoria.emDia and at most three are kept.
    val preview = ComunidadeMemoria.emDia(page?.posts.orEmpty()).take(3)
    // Empty means a loaded page with nothing to preview; a null page gets its own invitation text
    // instead.
    val vazio = page != null && preview.isEmpty()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        SectionTitle(
            "Comunidade",
            action = if (preview.isNotEmpty()) "Ver tudo" else null,
            onAction = onVerTudo
        )
        Spacer(Modifier.height(4.dp))
        // In the last branch page is known non-null, and maxOf keeps the stated count from falling
        // below the number of previews actually shown.
        Text(
            text = when {
                page == null -> "Converse com quem também joga."
                vazio -> "Nenhuma mensagem ainda. Conte como o jogo roda no seu aparelho."
                else -> fmtMensagens(maxOf(page.total, preview.size))
            },
            style = T.small
        )
        preview.forEach {
            Spacer(Modifier.height(12.dp))
            MensagemCard(
                post = it,
                maxLines = 4,
                onAbrir = { onPostClick(it.id) },
                onAutor = { onAuthorClick(it.author.id) }
            )
        }
        Spacer(Modifier.height(12.dp))
        // An empty community gets a primary "write first" button; every other case, a null page
        // included, gets the ghost link.
        if (vazio) {
            PrimaryButton(
                text = "Seja o primeiro a escrever",
                onClick = onVerTudo,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Forum,
                height = 48.dp
            )
        } else {
            GhostButton(
                text = "Ver a comunidade",
                onClick = onVerTudo,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Forum
            )
        }
    }
}

// Rating histogram: a column of five rows, from 5 stars down to 1, each with a count label
// and a bar scaled to the largest count.
@Composable
private fun Histograma(summary: RatingSummary, modifier: Modifier) {
    // Largest count, floored at 1 so the bar fraction below never divides by zero when the
    // histogram is empty or all zeros.
    val maior = summary.histogram.maxOrNull()?.coerceAtLeast(1) ?: 1
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (stars in 5 downTo 1) {
            // Index stars − 1, so index 0 holds one-star counts and missing indexes count as 0:
            // with [1, 0, 2, 4, 8] the largest is 8 and the four-star bar fills 4 / 8 = 0.5 of its
            // track.
            val count = summary.histogram.getOrElse(stars - 1) { 0 }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stars.toString(),
                    style = T.mono.copy(color = C.muted, fontSize = 12.sp),
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(Radius.pill)
                        .background(C.line2),
                ) {
                    // A zero count draws only the grey track, with no gold fill.
                    if (count > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth(count.toFloat() / maior.toFloat())
                                .height(8.dp)
                                .clip(Radius.pill)
                                .background(C.goldBrush),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Esqueleto() {
    // Placeholder blocks roughly follow the loaded layout: hero, cover with title lines, then the
    // install button.
    val tela: Tela = rememberTela()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = tela.side + 16.dp)
    ) {
        // Hero placeholder height is the smaller of 16:9 of the width minus the 32dp inner padding
        // and half the screen height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(minOf((tela.width - 32.dp) * 9f / 16f, tela.height * 0.5f))
                .clip(Radius.lg)
                .background(C.panel)
                .shimmer()
        )
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .width(104.dp)
                    .aspectRatio(2f / 3f)
                    .clip(Radius.md)
                    .background(C.panel)
                    .shimmer()
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .height(26.dp)
                        .clip(Radius.sm)
                        .background(C.panel)
                        .shimmer()
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(16.dp)
                        .clip(Radius.sm)
                        .background(C.panel)
                        .shimmer()
                )
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.4f)
                        .height(16.dp)
                        .clip(Radius.sm)
                        .background(C.panel)
                        .shimmer()
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(Radius.md)
                .background(C.panel)
                .shimmer()
        )
    }
}

/** Capa do topo; com trailer, o botão de play abre o vídeo fora do app. */
@Composable
internal fun TrailerHeader(url: String, trailerUrl: String?, titulo: String, modifier: Modifier) {
    // The URI handler is read during composition because the click lambda below cannot read
    // composition locals.
    val links = LocalUriHandler.current
    Box(modifier, contentAlignment = Alignment.Center) {
        NetImage(url, Modifier.fillMaxSize(), contentDescription = "Banner de $titulo")
        // Without a trailer URL only the banner image is shown, with no play button.
        if (trailerUrl != null) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(C.bg.copy(alpha = 0.6f))
                    .clickable(role = Role.Button) {
                        // Opening the link is wrapped in runCatching so a failure, such as no app
                        // able to handle it, shows a toast instead of crashing.
                        runCatching { links.openUri(trailerUrl) }
                            .onFailure { Shadow.toast("Não foi possível abrir o trailer.") }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.PlayArrow, "Ver trailer", Modifier.size(36.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Painel de instalação: um chip por canal (com cadeado acima do rank do usuário), a versão
 * escolhida e o botão que segue o estado da instalação (instalar, cancelar, atualizar, abrir).
 * Versão com liberação por código: "Tenho um código" abre o campo e o [BotaoLiberar].
 */
@Composable
internal fun PainelInstalar(
    nav: NavHostController,
    game: Game,
    canais: List<Release>,
    selecionada: Release,
    onSelect: (Release) -> Unit,
    state: InstallState,
    user: User?,
    modifier: Modifier,
) {
    // A signed-out user counts as rank 0, so any release needing a positive rank is locked.
    val rank = user?.rank ?: 0
    // Both states are keyed by the selected release id, so switching channel closes the code field
    // and clears any typed code.
    val pedirCodigo = rememberSaveable(selecionada.id) { mutableStateOf(false) }
    val codigo = rememberSaveable(selecionada.id) { mutableStateOf("") }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Channel chips appear only with more than one channel; locked channels stay selectable
        // and show a lock icon.
        if (canais.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                canais.forEach { r ->
                    Pill(
                        channelLabel(r.channel),
                        Modifier.pressable(Radius.pill) { onSelect(r) },
                        color = channelColor(r.channel),
                        icon = if (r.needRank() > rank) Icons.Rounded.Lock else null,
                        solid = r.id == selecionada.id,
                    )
                }
            }
        }
        // Shows the version name, followed by the formatted size only when the size is positive.
        Text(
            listOfNotNull(
                "v${selecionada.versionName}",
                selecionada.sizeBytes.takeIf { it > 0 }?.let { Fmt.bytes(it) },
            ).joinToString(" · "),
            style = T.mono.copy(color = C.muted, fontSize = 12.sp),
        )
        // A locked release shows only a button to the plans tab; neither the install button nor
        // the data button is offered.
        if (selecionada.needRank() > rank) {
            // Versão acima do rank: fica trancada e leva aos planos.
            GhostButton(
                "Bloqueado: a partir do Shadow ${selecionada.needRank()}",
                { nav.irParaAba(Routes.PLANOS) },
                Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Lock,
            )
        } else {
            // Kept in a single val so the comparisons below can recognise install actions by
            // reference, since each lambda instance is equal only to itself.
            val instalar = { Shadow.installs.install(game, selecionada) }
            // null = etapa sem ação (verificando, instalando).
            val (texto, acao) = when (state) {
                is InstallState.Downloading ->
                    "Cancelar (${(state.progress * 100).toInt()}%)" to { Shadow.installs.cancel(game.id) }
                // A null action renders a disabled, loading button. Downloading shows the
                // truncated percent, so progress 0.427 reads "Cancelar (42%)", and any state not
                // listed, Failed included, falls through to "Instalar".
                InstallState.Verifying -> "Verificando…" to null
                InstallState.Installing -> "Instalando…" to null
                is InstallState.Installed -> if (state.updateAvailable) "Atualizar" to instalar else "Abrir" to {
                    if (!Shadow.installs.open(game.packageName)) Shadow.toast("Não foi possível abrir o jogo.")
                }
                else -> "Instalar" to instalar
            }
            // The failure message appears above the button, which, being in the fall-through case,
            // offers "Instalar" again.
            if (state is InstallState.Failed) Text(state.message, style = T.small.copy(color = C.danger))
            // Versão liberada por código fora do aparelho: só o "Tenho um código" (abaixo) a instala.
            if (!selecionada.gate || acao != instalar || state is InstallState.Installed) PrimaryButton(
                texto, { acao?.invoke() }, Modifier.fillMaxWidth(),
                icon = if (acao == instalar) Icons.Rounded.Download else null,
                enabled = acao != null, loading = acao == null,
            )
            // The game-data button depends only on the release having data, not on the install
            // state.
            if (selecionada.hasData) {
                GhostButton("Dados do jogo", { Shadow.installs.openData(game, selecionada) }, Modifier.fillMaxWidth())
            }
        }
        // The code entry appears for any gated release, whether or not it is locked by rank above.
        if (selecionada.gate) {
            if (pedirCodigo.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field and BotaoLiberar share the same code and visibility states, so
                    // BotaoLiberar can read the typed code and close the field.
                    ShadowField(codigo.value, { codigo.value = it }, "Código de liberação", Modifier.weight(1f))
                    BotaoLiberar(user, nav, game, selecionada, pedirCodigo, codigo)
                }
            } else {
                Text(
                    "Tenho um código",
                    Modifier.clip(Radius.sm).clickable(role = Role.Button) { pedirCodigo.value = true }
                        .padding(vertical = 8.dp),
                    style = T.label.copy(color = C.accent2),
                )
            }
        }
    }
}
