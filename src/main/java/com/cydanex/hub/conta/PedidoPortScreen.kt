/*
 * Builds the port-request screen in Compose and picks one of two flows from the user's rank, which
 * it reads from the shared session flow. Signed-out users and users below rank 5 get ConvitePlano,
 * which explains the three steps and routes them to sign-in or back to the plans screen. Everyone
 * else gets Pedido, which loads the current request through the API and shows either Formulario or
 * the status card with its progress track. A successful submission travels back up through the
 * onEnviado callback, so the status card replaces the form without a reload. visualDoStatus and
 * Trilha both read the same status strings, and both treat any value outside the three known ones
 * as the initial sent stage.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.PortRequest
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.LoadingState
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.userMessage
import kotlinx.coroutines.launch

/**
 * Pedido de port LL — exclusivo do plano Lenda (Shadow LL). Quem não é LL vê o
 * convite para o plano; quem é LL indica o jogo que quer ver portado, escolhe a
 * plataforma original, e acompanha a análise de viabilidade do Shadow.
 */

/** Plataformas de origem onde o jogo roda hoje. */
internal val PLATAFORMAS = listOf("PC", "Xbox 360", "Xbox clássico", "Switch", "Outra")

@Composable
fun PedidoPortScreen(nav: NavHostController) {
    // The user is collected with lifecycle awareness, so the gate below runs again whenever the
    // session's user changes.
    val user by Shadow.session.user.collectAsStateWithLifecycle()
    // A missing user counts as rank 0, so signed-out visitors always get the invitation; only rank
    // 5 and above reaches the form.
    val lenda = (user?.rank ?: 0) >= 5
    ShadowScreen(accent = C.gold) {
    // imePadding keeps the fields and the send button above the soft keyboard, and
    // navigationBarsPadding keeps the bottom content clear of the system bar.
    Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
        TopBar("Pedido de port", onBack = { nav.popBackStack() })
        when {
            // With no user the action navigates to the "entrar" route. With a user it pops back to
            // an existing "planos" entry and keeps that entry on the stack. If "planos" is not in
            // the back stack, popBackStack returns false and the screen stays where it is.
            !lenda -> ConvitePlano(
                logado = user != null,
                onAcao = { if (user == null) nav.navigate("entrar") else nav.popBackStack("planos", inclusive = false) },
            )
            else -> Pedido()
        }
    }
    }
}

// ── Sem plano Lenda: convite para o plano Shadow LL ──────────────────────────

@Composable
private fun ConvitePlano(logado: Boolean, onAcao: () -> Unit) {
    // The whole invitation scrolls, so the call-to-action button can still be reached on short
    // screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Largura(larguraMax = 480.dp) {
            Column(Modifier.padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(16.dp))

                // The 150dp box around the 120dp mascot leaves a 15dp ring on each side, where the
                // radial glow fades to transparent. drawCircle defaults to the box centre, with
                // half the smaller side as its radius.
                Box(
                    Modifier
                        .size(150.dp)
                        .drawBehind {
                            drawCircle(
                                Brush.radialGradient(listOf(C.gold.copy(alpha = 0.40f), Color.Transparent)),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) { Mascot(size = 120.dp) }

                Eyebrow("Exclusivo Shadow LL", color = C.gold)
                Spacer(Modifier.height(6.dp))
                Text("Escolha um jogo para ser portado", style = T.hero, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    "No plano Shadow LL você indica um jogo para começar a ser portado. " +
                            "O Shadow verifica antes se o port é possível.",
                    style = T.bodyMuted,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(20.dp))
                ComoFunciona()

                Spacer(Modifier.height(20.dp))
                // The label uses the same sign-in test as onAcao in PedidoPortScreen, so the text
                // matches where the tap leads.
                PrimaryButton(
                    if (logado) "Ver o plano Shadow LL" else "Entrar",
                    onClick = onAcao,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.WorkspacePremium,
                    gradient = C.goldBrush,
                    contentColor = Escuro,
                    height = 56.dp,
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * The invitation and the empty form both use this card, so the three-step explanation is the same
 * in both flows.
 */
@Composable
private fun ComoFunciona() {
    GlassCard(Modifier.fillMaxWidth(), borderColor = C.gold.copy(alpha = 0.35f)) {
        Etapa(Icons.AutoMirrored.Rounded.Send, "1 · Você indica o jogo", "Nome e plataforma de origem")
        Etapa(Icons.Rounded.Search, "2 · O Shadow analisa", "Verifica se o port é possível")
        Etapa(Icons.Rounded.CheckCircle, "3 · Você recebe a resposta", "Aprovado ou, infelizmente, inviável")
    }
}

@Composable
private fun Etapa(icon: ImageVector, titulo: String, subtitulo: String) {
    // weight(1f) gives the text column the width left beside the fixed icon, so a long subtitle
    // wraps instead of pushing the row wider.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconeRedondo(icon, C.gold)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(titulo, style = T.label)
            Text(subtitulo, style = T.small)
        }
    }
}

// ── Plano Lenda: carrega o pedido e mostra o acompanhamento ──────────────────

@Composable
private fun Pedido() {
    // rememberAsync loads the request, and its state drives the three branches below; its reload
    // serves both the error retry and the Atualizar button.
    val pedido = rememberAsync { Shadow.api.portRequest() }
    // Pedido recém-enviado nesta sessão.
    val enviado = remember { mutableStateOf<PortRequest?>(null) }
    // Permite indicar um NOVO jogo mesmo depois de um pedido inviável.
    val novo = rememberSaveable { mutableStateOf(false) }

    // The loading and error states replace the whole content, so only the Ok branch reaches the
    // form or the status view.
    when (val r = pedido.state) {
        is Async.Loading -> LoadingState()
        is Async.Err -> ErrorState(r.message, onRetry = pedido.reload)
        is Async.Ok -> {
            // A request sent in this session takes precedence over the loaded one, so the status
            // card appears right after sending without another fetch. A null result from the API
            // means the user has no request yet.
            val atual = enviado.value ?: r.data
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Largura(larguraMax = 600.dp) {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Spacer(Modifier.height(8.dp))
                        // The form shows when there is no request yet, or when the user chose to
                        // suggest another game; the novo flag overrides an existing request.
                        if (atual == null || novo.value) {
                            ComoFunciona()
                            Spacer(Modifier.height(18.dp))
                            // On success the new request becomes atual and novo is reset, so the
                            // screen switches from the form to that request's status card.
                            Formulario { req ->
                                enviado.value = req
                                novo.value = false
                            }
                        } else {
                            EstadoPedido(atual)
                            Spacer(Modifier.height(14.dp))
                            // Only a rejected request offers a new submission; every other status,
                            // including unknown ones, gets the refresh button.
                            if (atual.status == "inviavel") {
                                PrimaryButton(
                                    "Indicar outro jogo",
                                    onClick = { novo.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    icon = Icons.Rounded.SportsEsports,
                                    gradient = C.goldBrush,
                                    contentColor = Escuro,
                                )
                            } else {
                                // enviado is cleared before the reload because otherwise the
                                // request kept locally would keep hiding whatever status the
                                // server now returns.
                                GhostButton(
                                    "Atualizar",
                                    onClick = { enviado.value = null; pedido.reload() },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun Formulario(onEnviado: (PortRequest) -> Unit) {
    // The scope belongs to this composable, so a submission still running is cancelled if the form
    // leaves composition.
    val scope = rememberCoroutineScope()
    val fm = LocalFocusManager.current
    // The text fields, platform choice, attempt flag and last error survive configuration changes
    // through rememberSaveable. The platform starts at the first entry of PLATAFORMAS.
    val jogo = rememberSaveable { mutableStateOf("") }
    val plataforma = rememberSaveable { mutableStateOf(PLATAFORMAS.first()) }
    val obs = rememberSaveable { mutableStateOf("") }
    val tentou = rememberSaveable { mutableStateOf(false) }
    val enviando = remember { mutableStateOf(false) }
    val erro = rememberSaveable { mutableStateOf<String?>(null) }

    // The name error stays hidden until the first send attempt. After that it follows the trimmed
    // length as the user types: "  a " trims to one character and shows the error, while "GTA"
    // clears it.
    val erroJogo = if (tentou.value && jogo.value.trim().length < 2) "Digite o nome do jogo." else null

    // The checks come before any side effect. tentou is set first so a rejected attempt still
    // reveals the name error, and the enviando check stops a second launch while one is running.
    fun enviar() {
        tentou.value = true
        if (enviando.value || jogo.value.trim().length < 2) return
        // Clearing focus dismisses the keyboard before the loading state starts.
        fm.clearFocus()
        enviando.value = true
        // The previous failure message is dropped, so the box shows only the outcome of this
        // attempt.
        erro.value = null
        scope.launch {
            // submeterPedido receives the state holders rather than their values and reads them
            // when it runs. tentar wraps the call in a result with onSuccess and onFailure
            // branches.
            tentar { submeterPedido(jogo, plataforma, obs) }
                .onSuccess {
                    Shadow.toast("Pedido enviado. O Shadow vai analisar.")
                    onEnviado(it)
                }
                .onFailure { erro.value = it.userMessage() }
            // The flag is reset after either branch so the fields and the button work again; on
            // success the parent has already been told to show the status card.
            enviando.value = false
        }
    }

    Eyebrow("Seu pedido", color = C.gold)
    Spacer(Modifier.height(10.dp))
    // Typing in the name clears any server error, since that error may no longer apply to the
    // edited text.
    ShadowField(
        value = jogo.value,
        onValueChange = { jogo.value = it; erro.value = null },
        label = "Nome do jogo",
        placeholder = "Ex.: o jogo que você quer ver no celular",
        leadingIcon = Icons.Rounded.SportsEsports,
        error = erroJogo,
        maxLength = 80,
        enabled = !enviando.value,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
    )

    Spacer(Modifier.height(14.dp))
    Text("Plataforma do jogo", style = T.label)
    Spacer(Modifier.height(8.dp))
    // FlowRow wraps the five platform chips onto new lines when they don't fit the available
    // width.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // It receives the selection and sending state holders themselves, not their current
        // values.
        OpcoesPlataforma(plataforma, enviando)
    }

    Spacer(Modifier.height(14.dp))
    // Notes are optional and are not validated here; they allow up to 500 characters and show at
    // least three lines.
    ShadowField(
        value = obs.value,
        onValueChange = { obs.value = it },
        label = "Observações (opcional)",
        placeholder = "Versão, link da loja, por que esse jogo...",
        singleLine = false,
        minLines = 3,
        maxLength = 500,
        enabled = !enviando.value,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
    )

    Spacer(Modifier.height(10.dp))
    // Shows the last submission failure, turned into user-facing text by userMessage.
    ErroBox(erro.value)

    Spacer(Modifier.height(10.dp))
    // loading mirrors enviando, and enviar ignores taps while it is true.
    PrimaryButton(
        "Enviar pedido",
        onClick = { enviar() },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.AutoMirrored.Rounded.Send,
        loading = enviando.value,
        gradient = C.goldBrush,
        contentColor = Escuro,
        height = 56.dp,
    )
    Spacer(Modifier.height(10.dp))
    Rodape("O port só começa depois da verificação de viabilidade.")
}

/**
 * Maps a status string to a label, colour, icon and explanation. Any value other than the three
 * known ones falls back to the sent state, which matches step 0 in Trilha.
 */
private fun visualDoStatus(status: String): VisualStatus = when (status) {
    "analisando" -> VisualStatus(
        "Analisando", C.accent2, Icons.Rounded.Search,
        "O Shadow está verificando se dá para portar esse jogo.",
    )
    "aprovado" -> VisualStatus(
        "Aprovado", C.ok, Icons.Rounded.CheckCircle,
        "O port é possível e o jogo entrou na fila para começar a ser portado.",
    )
    "inviavel" -> VisualStatus(
        "Inviável", C.danger, Icons.Rounded.Cancel,
        "Infelizmente esse jogo não dá para portar. Você pode indicar outro.",
    )
    else -> VisualStatus(
        "Enviado", C.gold, Icons.Rounded.HourglassTop,
        "Seu pedido chegou. A análise de viabilidade começa em breve.",
    )
}

@Composable
private fun EstadoPedido(request: PortRequest) {
    val status = request.status
    val v = visualDoStatus(status)
    // The background fades from a light tint of the status colour into the panel colour, and the
    // border uses the same status colour.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Radius.lg)
            .background(Brush.verticalGradient(listOf(v.cor.copy(alpha = 0.14f), C.panel.copy(alpha = 0.92f))))
            .border(1.dp, v.cor.copy(alpha = 0.5f), Radius.lg)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("Seu pedido de port", color = C.gold, modifier = Modifier.weight(1f))
            Pill(v.rotulo, color = v.cor, icon = v.icone)
        }
        Spacer(Modifier.height(10.dp))
        Text(request.gameTitle, style = T.h1)
        // Platform and creation date share one line, and Fmt.date formats the date.
        Text("${request.platform} · enviado em ${Fmt.date(request.createdAt)}", style = T.small)
        // Blank notes, including notes made only of whitespace, are skipped together with their
        // spacer.
        if (request.notes.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(request.notes, style = T.bodyMuted)
        }

        Spacer(Modifier.height(16.dp))
        Trilha(status)

        Spacer(Modifier.height(14.dp))
        Text(v.texto, style = T.body)
    }

    // Resposta do Shadow, quando já houver.
    request.reply?.takeIf { it.isNotBlank() }?.let { resposta ->
        Spacer(Modifier.height(12.dp))
        // The reply card goes into the caller's Column after the status card, and appears only
        // when the reply is non-null and not blank.
        GlassCard(Modifier.fillMaxWidth(), borderColor = v.cor.copy(alpha = 0.4f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mascot(size = 36.dp)
                Spacer(Modifier.width(10.dp))
                Eyebrow("Resposta do Shadow", color = v.cor)
            }
            Spacer(Modifier.height(8.dp))
            Text(resposta, style = T.body)
        }
    }
}

/** Trilha visual: Enviado → Analisando → Resultado. */
@Composable
private fun Trilha(status: String) {
    // Index of the last completed step: sent is 0, analysing is 1 and either verdict is 2. Unknown
    // statuses stay at 0.
    val etapa = when (status) {
        "analisando" -> 1
        "aprovado", "inviavel" -> 2
        else -> 0
    }
    // The final step takes the danger colour and the "Inviável" label only for a rejection. For
    // every other status it is labelled as approved and keeps the line colour until it is reached.
    val corFinal = if (status == "inviavel") C.danger else C.ok
    val etapas = listOf("Enviado", "Analisando", if (status == "inviavel") "Inviável" else "Aprovado")

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Each step draws a left connector, a dot and a right connector. For "analisando" (etapa
        // 1), dots 0 and 1 are filled with the gold colour and dot 2 is an outlined ring in the
        // line colour. The link between dots 0 and 1 is gold on both halves, but the half after
        // dot 1 uses the line colour because 1 < 1 is false.
        etapas.forEachIndexed { i, rotulo ->
            val feito = i <= etapa
            val cor = when {
                !feito -> C.line2
                i == 2 -> corFinal
                else -> C.gold
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The left half is hidden on the first step and takes the step's colour once
                    // that step is reached. For "inviavel" the last left half uses the danger
                    // colour while the half before it is gold, so that link shows both colours.
                    Box(Modifier.weight(1f).height(2.dp).background(if (i == 0) Color.Transparent else if (feito) cor else C.line2))
                    Box(
                        Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(if (feito) cor else Color.Transparent)
                            .border(2.dp, cor, CircleShape),
                    )
                    // The right half is hidden on the last step and is gold only when the next
                    // step has also been reached (i < etapa).
                    Box(
                        Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(if (i == 2) Color.Transparent else if (i < etapa) C.gold else C.line2),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // maxLines 1 keeps each label on a single line, so the three columns stay the same
                // height.
                Text(
                    rotulo,
                    style = T.small.copy(color = if (feito) C.fg else C.dim),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}
