package com.cydanex.hub

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.cydanex.hub.conta.contaGraph
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.UpdateState
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowTheme
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.loja.lojaGraph

class MainActivity : ComponentActivity() {
    private var sharedLog: Uri? by mutableStateOf(null)

    // Grupo + código de uma liberação vinda do link mágico — o Compose mostra
    // a caixinha de confirmação.
    private var liberacao: Pair<String, String>? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars are transparent with the dark style, so content draws behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Null only on a fresh start. After recreation, the intent already read would otherwise be
        // handled a second time.
        if (savedInstanceState == null) {
            // Aberto pela lista de recentes: o intent é o antigo, então NÃO relê
            // (senão repetiria o compartilhamento ou o link mágico).
            val veioDoHistorico =
                ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
            if (!veioDoHistorico) readShare(intent)
        }

        setContent {
            ShadowTheme {
                // Fluxo do primeiro uso: aviso mostrado UMA vez e lembrado
                val prefs = remember { getSharedPreferences("hub", MODE_PRIVATE) }
                // Read once per composition. onAceitar saves the flag and flips this state, so
                // HubRoot appears without a restart.
                var avisado by remember {
                    mutableStateOf(prefs.getBoolean("aviso_vazamento_visto", false))
                }
                if (avisado) {
                    HubRoot(
                        sharedLog = sharedLog,
                        onShareConsumed = { sharedLog = null },
                        liberacao = liberacao,
                        onLiberacaoConsumed = { liberacao = null },
                    )
                } else {
                    PrimeiroAviso(
                        onEntrar = {
                            prefs.edit().putBoolean("aviso_vazamento_visto", true).apply()
                            avisado = true
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the intent property pointing at the newest intent rather than the launch one.
        setIntent(intent)
        readShare(intent)
    }

    override fun onResume() {
        super.onResume()
        // sonda de novo os apps instalados
        Shadow.installs.refresh()
        // checa nova versão a cada volta à tela
        Shadow.updater?.check()
    }

    private fun readShare(intent: Intent?) {
        // 1) link mágico: shadowhub://liberar?g=&c= → caixinha de confirmação
        if (intent?.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: return
            if (uri.scheme == "shadowhub" && uri.host == "liberar") {
                val g = uri.getQueryParameter("g").orEmpty()
                val c = uri.getQueryParameter("c").orEmpty()
                // Valida o formato do que vem do link (vindo de fora, não
                // confio): grupo é um rótulo curto e sem espaço; código tem
                // formato gerado. Se não bate, descarta SEM mostrar a caixinha.
                if (g.matches(Regex("[a-z0-9][a-z0-9_-]{1,39}")) &&
                    c.matches(Regex("[A-Za-z0-9-]{6,20}"))
                ) {
                    liberacao = g to c
                }
                // Consome o link, para o mesmo intent não abrir a caixinha de novo.
                intent.data = null
            }
            // Every VIEW intent stops here, even one with another scheme, so it never reaches the
            // share branch.
            return
        }
        // 2) log compartilhado por outro app
        if (intent?.action != Intent.ACTION_SEND) return
        // A SEND without EXTRA_STREAM leaves any earlier sharedLog untouched.
        sharedLog = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
    }
}


/**
 * The order here is the left-to-right order in the bar. Each route must match a destination in the
 * graph and an entry in Routes.TABS, or the tab neither highlights nor keeps the bar visible.
 */
private class Tab(val route: String, val label: String, val icon: ImageVector)

private val TABS = listOf(
    Tab(Routes.LOJA, "Loja", Icons.Rounded.Storefront),
    Tab(Routes.BIBLIOTECA, "Biblioteca", Icons.Rounded.SportsEsports),
    Tab(Routes.PLANOS, "Planos", Icons.Rounded.WorkspacePremium),
    Tab(Routes.PERFIL, "Perfil", Icons.Rounded.Person),
)

/** Diálogo de atualização do próprio hub (Shadow.updater). "Depois" dispensa;
 *  some quando não há atualização em andamento. */
@Composable
private fun AtualizacaoDoHub() {
    // With no updater there is no update flow, so no dialog.
    val updater = Shadow.updater ?: return
    val state by updater.state.collectAsState()
    if (state is UpdateState.None) return
    val context = LocalContext.current
    val botao: @Composable (String, Color, () -> Unit) -> Unit = { label, cor, onClick ->
        Text(
            label,
            modifier = Modifier.clip(Radius.sm).clickable(onClick = onClick).padding(12.dp),
            style = T.label.copy(color = cor),
        )
    }

    var titulo = "Atualizando o Shadow Hub"
    val texto: String
    var progresso: Float? = null // null = sem barra
    var principal: Pair<String, () -> Unit>? = null

    when (val st = state) {
        is UpdateState.Downloading -> {
            // Percent and total appear only when the total is known. For example, progress 0.42
            // with a known total gives "42% · " followed by bytes downloaded "de" the total; with
            // no total, only the downloaded bytes are shown.
            texto = "Baixando a versão ${st.version}… " +
                (if (st.total > 0) "${(st.progress * 100).toInt()}% · " else "") +
                Fmt.bytes(st.bytes) + (if (st.total > 0) " de ${Fmt.bytes(st.total)}" else "")
            // A negative value is the marker for an indeterminate bar; it is used when the total
            // size is unknown (total <= 0), and the check below picks the bar style from the sign.
            progresso = if (st.total > 0) st.progress else -1f
        }
        is UpdateState.Verifying -> {
            texto = "Conferindo o arquivo baixado…"
            progresso = -1f
        }
        is UpdateState.Ready -> {
            titulo = "Atualização pronta"
            texto = if (st.precisaPermissao)
                "A versão ${st.version} já foi baixada. Permita que o Shadow Hub instale apps (\"Permitir desta fonte\"), volte e toque em Instalar."
            else
                "A versão ${st.version} do Shadow Hub já foi baixada. Toque em Instalar."
            // All three main actions call retry(); what it does depends on the updater's current
            // state.
            principal = "Instalar" to { updater.retry() }
        }
        is UpdateState.Installing -> {
            texto = "Se o Android pedir, confirme a instalação. O Shadow Hub fecha sozinho para atualizar: depois é só abrir de novo."
            principal = "Abrir a janela de novo" to { updater.retry() }
        }
        is UpdateState.Failed -> {
            titulo = "A atualização não foi concluída"
            texto = st.message
            principal = "Tentar de novo" to { updater.retry() }
        }
        // Unreachable after the early return above, but it keeps every state covered, so texto is
        // assigned on every path before the dialog reads it.
        UpdateState.None -> return
    }

    // Link manual só quando a falha trouxe um endereço https.
    val manual = (state as? UpdateState.Failed)?.manualUrl?.takeIf { it.startsWith("https://") }

    AlertDialog(
        onDismissRequest = { /* não fecha sem escolha */ },
        title = { Text(titulo, style = T.h2) },
        text = {
            Column {
                Text(texto, style = T.bodyMuted)
                progresso?.let { p ->
                    Spacer(Modifier.height(14.dp))
                    // The indeterminate bar is used for Verifying and for downloads of unknown
                    // size.
                    if (p < 0) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(8.dp).clip(Radius.pill),
                            color = C.accent, trackColor = C.line2,
                            gapSize = 0.dp,
                        )
                    } else {
                        // drawStopIndicator is empty, so no end dot is drawn on the determinate
                        // track.
                        LinearProgressIndicator(
                            progress = { p },
                            modifier = Modifier.fillMaxWidth().height(8.dp).clip(Radius.pill),
                            color = C.accent, trackColor = C.line2,
                            gapSize = 0.dp,
                            drawStopIndicator = {},
                        )
                    }
                }
                manual?.let { url ->
                    Spacer(Modifier.height(6.dp))
                    botao("Baixar pelo navegador", C.accent2) {
                        // A Throwable is caught so that a missing browser, or any failure to start
                        // the activity, ends in a toast instead of a crash.
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                        } catch (_: Throwable) {
                            Shadow.toast("Não foi possível abrir o link da atualização.")
                        }
                    }
                }
            }
        },
        confirmButton = {
            principal?.let { (label, acao) -> botao(label, C.accent2, acao) }
        },
        dismissButton = {
            botao("Depois", C.muted) { updater.dismiss() }
        },
        containerColor = C.panelHi,
    )
}

/** Raiz do hub: um NavHost com as abas e as sub-telas, a bottom bar (só nas abas),
 *  os diálogos de atualização e de envio de bug e os toasts globais. */
@Composable
internal fun HubRoot(
    sharedLog: Uri? = null,
    onShareConsumed: () -> Unit = {},
    liberacao: Pair<String, String>? = null,
    onLiberacaoConsumed: () -> Unit = {},
) {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    // Before the first destination is attached the route is null, and the bar is shown so it does
    // not pop in late.
    val showBar = route == null || route in Routes.TABS

    // Overlay do envio de bug: um jogo resolve direto; vários pedem escolha primeiro.
    // (log, jogos resolvidos (id, nome)).
    var escolherJogo by remember { mutableStateOf<Pair<String, List<Pair<String, String>>>?>(null) }

    // Sessão no boot: atualiza o usuário se já estiver logado; falhas são ignoradas.
    LaunchedEffect(Unit) {
        // Only a logged-in session is refreshed; any error from me() is dropped.
        if (Shadow.session.isLoggedIn) runCatching { Shadow.api.me() }
    }

    // Update do próprio hub: checa uma vez por abertura. O diálogo de progresso abaixo
    // aparece sobre qualquer aba.
    LaunchedEffect(Unit) { Shadow.updater?.check() }
    // Runs on every recomposition of the root and draws nothing while the updater is missing or
    // its state is None.
    AtualizacaoDoHub()

    // Liberação recebida: a caixinha pede confirmação; confirmada, resgata via Shadow.installs e abre
    // a página do jogo, se ainda não estiver nela. Cancelar só descarta.
    liberacao?.let { (grupo, codigo) ->
        AlertDialog(
            onDismissRequest = onLiberacaoConsumed,
            title = { Text("Liberar versão?", style = T.h2) },
            text = { Text("Usar o código $codigo em $grupo?", style = T.bodyMuted) },
            confirmButton = {
                Text(
                    "Liberar",
                    modifier = Modifier.clip(Radius.sm).clickable {
                        // The callback runs before the redeem and the navigation.
                        onLiberacaoConsumed()
                        // Como no BotaoLiberar: sem conta, leva a entrar em vez de resgatar.
                        if (!Shadow.session.isLoggedIn) {
                            nav.navigate(Routes.ENTRAR)
                            return@clickable
                        }
                        Shadow.installs.redeem(grupo, codigo)
                        // Both the route pattern and the id argument must match for the game page to
                        // count as already open; otherwise the page is pushed.
                        if (entry?.destination?.route != Routes.JOGO || entry?.arguments?.getString("id") != grupo) {
                            // navigate throws when the route is not in the graph; runCatching keeps that
                            // failure from escaping the click.
                            runCatching { nav.navigate(Routes.jogo(grupo)) { launchSingleTop = true } }
                        }
                    }.padding(12.dp),
                    style = T.label.copy(color = C.accent2),
                )
            },
            dismissButton = {
                Text(
                    "Cancelar",
                    modifier = Modifier.clip(Radius.sm).clickable(onClick = onLiberacaoConsumed)
                        .padding(12.dp),
                    style = T.label.copy(color = C.muted),
                )
            },
            containerColor = C.panelHi,
        )
    }

    // Share de log: abre o envio de bug; com um só jogo vai direto, com vários pede a escolha.
    LaunchedEffect(sharedLog) {
        val uri = sharedLog ?: return@LaunchedEffect
        // A failed request is treated the same as an empty list and ends in the toast.
        val jogos = runCatching { Shadow.api.games() }.getOrNull().orEmpty()
        // Consumido só depois da busca: limpar sharedLog relança este efeito e cancelaria a busca.
        onShareConsumed()
        when {
            jogos.isEmpty() -> Shadow.toast("Não foi possível abrir o envio de bug.")
            // One game goes straight to the bug screen; two or more open the picker with (id,
            // title) pairs.
            jogos.size == 1 ->
                nav.navigate(Routes.bug(jogos[0].id, uri.toString()))
            else -> escolherJogo = uri.toString() to jogos.map { it.id to it.title }
        }
    }

    // Toasts globais (Shadow.toasts): cada mensagem aparece e some em 2,6s.
    val toastState = remember { mutableStateOf<String?>(null) }
    val toast by toastState
    LaunchedEffect(Unit) { Shadow.toasts.collect(HubRootToastCollector(toastState)) }

    // Choosing a game clears the picker before navigating, so the dialog never stays open on top
    // of the bug screen.
    escolherJogo?.let { (log, jogos) ->
        AlertDialog(
            onDismissRequest = { escolherJogo = null },
            title = { Text("Reportar erro a qual jogo?", style = T.h2) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    jogos.forEach { (id, nome) ->
                        Text(
                            nome, style = T.body,
                            modifier = Modifier.fillMaxWidth().clip(Radius.sm)
                                .clickable {
                                    escolherJogo = null
                                    nav.navigate(Routes.bug(id, log))
                                }
                                .padding(vertical = 14.dp, horizontal = 8.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                Text(
                    "Cancelar",
                    modifier = Modifier.clip(Radius.sm).clickable { escolherJogo = null }
                        .padding(12.dp),
                    style = T.label.copy(color = C.muted),
                )
            },
            containerColor = C.panelHi,
        )
    }

    Box(Modifier.fillMaxSize().background(C.bg)) {
        Column(Modifier.fillMaxSize()) {
            NavHost(
                navController = nav,
                startDestination = Routes.LOJA,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                // Avançar entra com fade + slide sutil; voltar sai com fade + slide sutil.
                enterTransition = { fadeIn(tween(220)) + slideInHorizontally(tween(260)) { it / 14 } },
                exitTransition = { fadeOut(tween(160)) },
                popEnterTransition = { fadeIn(tween(220)) },
                popExitTransition = { fadeOut(tween(160)) + slideOutHorizontally(tween(220)) { it / 14 } },
            ) {
                // startDestination "loja" must be a route registered by one of these graphs, or
                // the NavHost cannot start.
                lojaGraph(nav)
                contaGraph(nav)
            }
            // A bar expande ao entrar numa aba e se recolhe nas sub-telas.
            AnimatedVisibility(
                visible = showBar,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // The fallback matches startDestination, so Loja is highlighted before the back
                // stack reports a route.
                BottomBar(route ?: Routes.LOJA) { nav.switchTab(it) }
            }
        }
        // Faixa sob a status bar: gradiente que funde a área com o fundo do app.
        Box(
            Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(
                Brush.verticalGradient(
                    listOf(C.bg.copy(alpha = 0.92f), C.bg.copy(alpha = 0.55f))
                )
            )
        )
        // Toast global: cápsula flutuante acima da bar.
        androidx.compose.animation.AnimatedVisibility(
            visible = toast != null,
            modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    start = 16.dp, end = 16.dp,
                    bottom = if (showBar) 84.dp else 20.dp,
                ),
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { -it / 6 }),
            exit = fadeOut(),
        ) {
            // During the exit animation toast is already null, and orEmpty keeps the text non-null
            // while it fades.
            Text(
                text = toast.orEmpty(),
                style = T.label,
                textAlign = TextAlign.Center,
                modifier = Modifier.clip(Radius.md)
                    .background(C.panelHi)
                    .border(1.dp, C.line2, Radius.md)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            )
        }
    }
}

// Troca de aba: volta a pilha até o início do grafo salvando o estado e restaura o da aba destino.
private fun NavHostController.switchTab(route: String) {
    navigate(route) {
        // Popping to the graph start with saveState keeps each tab's own back stack so it can be
        // restored later.
        popUpTo(graph.startDestinationId) { saveState = true }
        // Tapping the current tab does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun BottomBar(current: String, onNav: (String) -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(C.bg2.copy(alpha = 0.96f), C.bg)
                )
            )
            .border(
                1.dp, Brush.verticalGradient(listOf(C.line, Color.Transparent)),
                Radius.sm,
            )
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tab is active only when the current route equals its route exactly.
            TABS.forEach { tab ->
                val active = tab.route == current
                // Pill translúcido atrás do ícone + levantamento sutil da aba ativa.
                val lift by animateFloatAsState(
                    if (active) 1f else 0f,
                    animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
                    label = "tab",
                )
                // Remembered per position in TABS; passing indication = null removes the ripple,
                // so the pill is the only press feedback.
                val src = remember { MutableInteractionSource() }
                Column(
                    Modifier.weight(1f).clip(Radius.md)
                        .clickable(interactionSource = src, indication = null) {
                            onNav(tab.route)
                        }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.width(52.dp).height(30.dp)
                            .graphicsLayer { translationY = -2.dp.toPx() * lift }
                            .clip(Radius.pill)
                            .background(if (active) C.accent.copy(alpha = 0.20f) else Color.Transparent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            tab.icon, contentDescription = tab.label, modifier = Modifier.size(22.dp),
                            tint = if (active) C.fg else C.dim,
                        )
                    }
                    Text(
                        tab.label,
                        style = T.small.copy(color = if (active) C.fg else C.dim, fontSize = 11.sp),
                    )
                }
            }
        }
    }
}
