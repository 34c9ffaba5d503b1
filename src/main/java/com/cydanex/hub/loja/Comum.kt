package com.cydanex.hub.loja

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Ranks
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.tierStyle
import java.text.NumberFormat
import java.util.Locale

/** Largura máxima do miolo em telas largas. */
val LarguraMaxima = 720.dp

/** Geometria da tela: recuo lateral até a [LarguraMaxima], largura útil e altura. */
@Composable
internal fun rememberTela(): Tela {
    val config = LocalConfiguration.current
    val larguraDaJanela = config.screenWidthDp.dp
    // Side inset is half of whatever exceeds LarguraMaxima, never negative. A 1000dp window gives
    // a 140dp inset and 720dp of usable width. A 400dp window gives 0 inset and uses the full
    // 400dp.
    val recuo = ((larguraDaJanela - LarguraMaxima) / 2f).coerceAtLeast(0.dp)
    return Tela(
        recuo,
        larguraDaJanela - recuo * 2f,
        config.screenHeightDp.dp
    )
}

/**
 * Respeita só as laterais seguras do aparelho (recortes, barras laterais); o recuo até a
 * [LarguraMaxima] fica com quem usa a [rememberTela] (`tela.side`), para não recuar duas vezes.
 */
internal fun Modifier.lateraisSeguras(): Modifier = composed(factory = lateraisSegurasFactory)

/** Clicável da loja: o conteúdo encolhe um pouco ao tocar e volta (mola), com ripple. */
internal fun Modifier.pressable(shape: Shape = Radius.md, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // Remembered so the pressed state survives recomposition. The same source feeds clickable, so
    // the scale follows exactly the touches the ripple sees.
    val fonte = remember { MutableInteractionSource() }
    val apertado by fonte.collectIsPressedAsState()
    val escala by animateFloatAsState(
        if (apertado) 0.97f else 1f,
        spring(stiffness = 600f),
        label = "press"
    )
    // The scale layer comes before clip and clickable, so the clipped shape and its ripple shrink
    // together with the content.
    graphicsLayer {
        scaleX = escala
        scaleY = escala
    }.clip(shape).clickable(
        interactionSource = fonte,
        indication = ripple(),
        enabled = enabled,
        onClick = onClick
    )
}

/**
 * The stricter of the two requirements wins. A release with minRank 1 on a channel whose rank is 3
 * needs rank 3.
 */
internal fun Release.needRank(): Int = maxOf(minRank, Ranks.forChannel(channel))

internal fun channelLabel(channel: String): String = when (channel) {
    "alpha" -> "Alpha"
    "beta" -> "Beta"
    else -> "Pública"
}

internal fun channelColor(channel: String): Color = when (channel) {
    "alpha" -> tierStyle(Ranks.SHADOW4).color
    "beta" -> tierStyle(Ranks.SHADOW3).color
    else -> C.ok
}

/**
 * Mantém SÓ a release mais NOVA de cada canal.
 */
internal fun Game.canais(): List<Release> {
    // Groups are never empty, so maxByOrNull always finds one; mapNotNull only unwraps it. A game
    // with no releases yields an empty list.
    val maisNovas = releases
        .groupBy { it.channel }
        .mapNotNull { (_, daVersao) -> daVersao.maxByOrNull { it.versionCode } }
    // Ordem fixa Público → Beta → Alpha; canal desconhecido vai para o fim.
    return maisNovas.sortedBy { ORDEM_CANAIS.indexOf(it.channel).let { pos -> if (pos < 0) ORDEM_CANAIS.size else pos } }
}

/**
 * Used only for sorting in canais. Channels missing here get index -1 and are mapped to size (3),
 * so they sort last in their existing order.
 */
private val ORDEM_CANAIS = listOf("public", "beta", "alpha")

/**
 * Returns 0L when no release is reachable at this rank, including when there are no releases at
 * all.
 */
internal fun Game.latestCodeFor(rank: Int): Long =
    releases.filter { it.needRank() <= rank }.maxOfOrNull { it.versionCode } ?: 0L

/**
 * Uses Brazilian grouping, so 12345 becomes "12.345".
 */
internal fun fmtInt(n: Int): String = NumberFormat.getIntegerInstance(PT_BR).format(n)

internal fun fmtAvaliacoes(n: Int): String = when (n) {
    0 -> "Sem avaliações"
    1 -> "1 avaliação"
    else -> "${fmtInt(n)} avaliações"
}

private val PT_BR = Locale("pt", "BR")

@Composable
internal fun installStateOf(gameId: String, packageName: String, versionCode: Long): InstallState {
    // Keyed on all three values, so a new id, package or version code builds a fresh flow instead
    // of showing the old one's state.
    val flow = remember(gameId, packageName, versionCode) {
        Shadow.installs.state(gameId, packageName, versionCode)
    }
    // Collection pauses while the lifecycle is below STARTED. The last value is kept meanwhile.
    return flow.collectAsStateWithLifecycle().value
}

/**
 * Troca de ABA. `popUpTo(graph.startDestination)` + `saveState`/`restoreState` faz a aba voltar
 * RESTAURADA e evita empilhar telas ao alternar abas.
 */
internal fun NavHostController.irParaAba(route: String) = navigate(route) {
    popUpTo(graph.startDestinationId) { saveState = true }
    // Tapping the tab already shown does not push a second copy of it.
    launchSingleTop = true
    restoreState = true
}

/** Abre uma rota POR CIMA da aba atual. */
internal fun NavHostController.abrir(route: String) = navigate(route) { launchSingleTop = true }

/** Escurece a base de uma capa/placa para o texto por cima ler — sem cartão quadrado. */
@Composable
internal fun Escurecer(modifier: Modifier = Modifier, parada: Float = 0.35f, cor: Color = C.bg) {
    // The top part down to parada stays clear, then it fades to cor at 94% alpha at the bottom.
    // With 0.35, the upper 35% is untouched.
    Box(
        modifier.background(
            Brush.verticalGradient(
                0f to Color.Transparent,
                parada to Color.Transparent,
                1f to cor.copy(alpha = 0.94f)
            )
        )
    )
}

/** "Pill" translúcida sobre a capa. */
@Composable
internal fun PillSobreImagem(text: String, modifier: Modifier = Modifier, cor: Color = C.accent2) {
    // Clip comes before background, so the translucent backdrop follows the pill shape.
    Pill(
        text,
        modifier.clip(Radius.pill).background(C.bg.copy(alpha = 0.72f)),
        cor
    )
}

/**
 * Nota MÉDIA compacta: estrela dourada + média, e opcionalmente a quantidade entre parênteses.
 * Sem nota vira só "Sem avaliações", no mesmo lugar.
 */
@Composable
internal fun NotaCurta(nota: Float, quantidade: Int, modifier: Modifier = Modifier, mostrarTotal: Boolean = true) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Zero or negative counts show the text only, and nota is ignored.
        if (quantidade <= 0) {
            Text("Sem avaliações", maxLines = 1, style = T.small)
        } else {
            Icon(Icons.Rounded.Star, null, Modifier.size(15.dp), tint = C.gold)
            Spacer(Modifier.width(3.dp))
            Text(Fmt.rating(nota), maxLines = 1, style = T.label.copy(fontSize = 13.sp))
            if (mostrarTotal) {
                Spacer(Modifier.width(5.dp))
                Text("(${fmtInt(quantidade)})", maxLines = 1, style = T.small)
            }
        }
    }
}

/** Estado de download/instalação como pill. Atualização disponível usa [C.warn]. */
@Composable
internal fun EstadoPill(state: InstallState, modifier: Modifier = Modifier) {
    when (state) {
        is InstallState.Installed -> when {
            state.updateAvailable -> PillSobreImagem("Atualizar", modifier, C.warn)
            else -> PillSobreImagem("Instalado", modifier, C.ok)
        }
        is InstallState.Downloading -> PillSobreImagem(
            if (state.paused) "Pausado" else "Baixando ${(state.progress * 100).toInt()}%",
            modifier,
            C.accent2
        )
        InstallState.Verifying -> PillSobreImagem("Verificando", modifier, C.accent2)
        InstallState.Installing -> PillSobreImagem("Instalando", modifier, C.accent2)
        is InstallState.Failed -> PillSobreImagem("Falhou", modifier, C.danger)
        // Nothing is drawn when the game is not installed.
        InstallState.NotInstalled -> Unit
    }
}

/**
 * O jogo está em BETA? Conta o status OU o tier exigido (min_rank>0 já significa “não é público”).
 */
internal fun GameSummary.emBeta(): Boolean = status == "beta" || (status != "em_breve" && minRank > 0)

/**
 * Faixa de novidade colada no topo da capa: gradiente hot → accent, com o texto pulsando.
 */
@Composable
internal fun FaixaNovidade(texto: String, versao: String, modifier: Modifier = Modifier) {
    val pulso = rememberInfiniteTransition(label = "novidade")
    // Alpha swings 0.6 → 1 over 850 ms and back, so one full pulse takes 1.7 s.
    val brilho by pulso.animateFloat(
        0.6f,
        1f,
        animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
        label = "brilho"
    )
    Box(
        modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(listOf(C.hot, C.accent))
            )
            .padding(vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        // The if applies only to the suffix. "Novo" with "1.2" gives "✦ Novo · v1.2". A blank
        // version gives "✦ Novo".
        val t = "✦ " + texto + if (versao.isNotBlank()) " · v$versao" else ""
        Text(
            t,
            Modifier.graphicsLayer { alpha = brilho },
            style = T.label.copy(color = Color.White, fontSize = 11.sp, letterSpacing = 1.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Capa no estilo poster 2:3: a IMAGEM É O CARD, com a borda arredondada. Título e metadado ficam
 * EMBAIXO. Bloqueio e “Em breve” escondem a nota.
 */
@Composable
fun CapaCard(
    game: GameSummary,
    state: InstallState?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** Jogos acima deste rank ficam "bloqueados" (capa opaca + cadeado + pill). */
    rankMaximo: Int = Int.MAX_VALUE
) {
    val emBreve = game.status == "em_breve"
    // "Em breve" is never locked, whatever its rank. With the default rankMaximo, nothing is
    // locked.
    val bloqueado = !emBreve && game.minRank > rankMaximo
    val tier = tierStyle(game.minRank)
    // Texto da marca de novidade na capa (ou null), recalculado quando o jogo muda.
    val contexto = LocalContext.current
    val novidade = remember(game.id, game.updatedAt, game.createdAt) {
        NovidadeMarca.texto(contexto, game)
    }
    // 34dp moves the top pills below the novelty strip. Without the strip they sit 8dp from the
    // edge.
    val topInicio = if (novidade != null) 34.dp else 8.dp
    // Abrir o card marca a novidade como vista.
    val aoClicar = remember(contexto, game, onClick) {
        {
            NovidadeMarca.visto(contexto, game)
            onClick()
        }
    }
    // The whole column, cover plus text, is one press target and scales as a unit.
    Column(modifier.pressable(onClick = aoClicar), verticalArrangement = Arrangement.Top) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(Radius.md)
                .border(1.dp, C.line2, Radius.md)
        ) {
            NetImage(
                game.coverUrl,
                Modifier.fillMaxSize().graphicsLayer {
                    // Only the image fades. Pills, lock and strip keep full opacity.
                    alpha = when {
                        emBreve -> 0.7f
                        bloqueado -> 0.5f
                        else -> 1f
                    }
                },
                contentDescription = game.title
            )
            // Locked cards start darkening higher (25% instead of 60%) so the lock and pill stand
            // out.
            Escurecer(Modifier.matchParentSize(), if (bloqueado) 0.25f else 0.6f)
            // Faixa de novidade no topo; as pills do topo descem para não ficar por baixo dela.
            if (novidade != null) {
                FaixaNovidade(novidade, game.updatedVersion, Modifier.align(Alignment.TopCenter))
            }
            // Pills sobre a própria imagem: a tag editorial colada no topo-esquerdo e a EXCLUSIVIDADE
            // (canal/tier) no topo-direito; o estado de instalação embaixo-esquerdo.
            if (game.tag.isNotBlank()) {
                PillSobreImagem(
                    game.tag,
                    Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = topInicio, 8.dp, 8.dp)
                )
            }
            // Exclusividade no topo-direito: jogo com rank mínimo ganha a pill do tier. "Em breve"
            // não conta: não é para ninguém ainda.
            if (!emBreve && game.minRank > 0) {
                // minRank 4 and above is labelled Alpha, 1 to 3 is Beta, both in the tier color. A
                // public game with status "beta" falls through to the gold pill below.
                PillSobreImagem(
                    if (game.minRank >= Ranks.SHADOW4) "Alpha" else "Beta",
                    Modifier.align(Alignment.TopEnd).padding(start = 8.dp, top = topInicio, 8.dp, 8.dp),
                    tier.color
                )
            } else if (game.status == "beta") {
                // Público mas em Beta: pill dourada.
                PillSobreImagem(
                    "Beta",
                    Modifier.align(Alignment.TopEnd).padding(start = 8.dp, top = topInicio, 8.dp, 8.dp),
                    C.gold
                )
            }
            // Bloqueado: cadeado no centro, na cor do tier.
            if (bloqueado) {
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(C.bg.copy(alpha = 0.78f))
                        .border(1.5.dp, tier.color, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.Lock, "Bloqueado", Modifier.size(26.dp), tint = tier.color)
                }
            }
            Box(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                // Priority is "Em breve", then locked, then install state. A null state shows
                // nothing.
                when {
                    emBreve -> PillSobreImagem("Em breve", cor = C.hot)
                    bloqueado -> PillSobreImagem(tier.label, cor = tier.color)
                    state != null -> EstadoPill(state)
                }
            }
        }
        // Título e metadado DEBAIXO da capa (fora dela).
        Spacer(Modifier.height(8.dp))
        Text(
            game.title,
            style = T.label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 2.dp)
        )
        Spacer(Modifier.height(3.dp))
        Row(
            Modifier.padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The meta line follows the same priority as the bottom pill.
            if (emBreve) {
                // Sem nota: em vez, o GÊNERO ou "Em preparação".
                Text(
                    game.genre.ifBlank { "Em preparação" },
                    style = T.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else if (bloqueado) {
                Text(
                    "Exclusivo ${tier.label}",
                    style = T.small.copy(color = tier.color),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // Só a média, sem o total entre parênteses.
                NotaCurta(game.ratingAvg, game.ratingCount, mostrarTotal = false)
                // Size is omitted when it is zero or negative.
                if (game.sizeBytes > 0) {
                    Text("·", style = T.small)
                    Text(Fmt.bytes(game.sizeBytes), maxLines = 1, style = T.small)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/** Botão redondo só de ícone, com 48 dp de toque (pausar/cancelar na biblioteca, remover anexo no relato). */
@Composable
internal fun BotaoRedondo(icone: ImageVector, descricao: String, cor: Color, onClick: () -> Unit) {
    Box(Modifier.size(48.dp).pressable(CircleShape, onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icone, descricao, Modifier.size(22.dp), tint = cor)
    }
}

/**
 * Tela para quem precisa estar logado: só DIZ que falta entrar e LEVA pro `entrar`.
 */
@Composable
internal fun PrecisaEntrar(nav: NavHostController, titulo: String, mensagem: String) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().lateraisSeguras()) {
        // Remembered per controller so TopBar gets the same lambda across recompositions.
        val cb: () -> Unit = remember(nav) { { nav.popBackStack() } }
        TopBar(titulo, cb)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Login opens on top of this screen, so going back from it returns here.
            EmptyState(
                "Entre na sua conta",
                mensagem,
                action = "Entrar",
                onAction = remember(nav) { { nav.abrir("entrar") } }
            )
        }
    }
}
