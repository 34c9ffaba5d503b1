/*
 * Draws the subscription checkout for one plan. CheckoutScreen loads the plan through the view
 * model and handles loading, error, signed-out and free-plan cases first. Then etapa turns the
 * view model's flags and charge statuses into one step name, and CheckoutEtapas renders that step
 * with the composables here. Each step reads CheckoutViewModel properties directly and hands
 * button taps to its methods, so the visible step changes only when those properties change. The
 * Pix, card and international steps each launch a view-model call in a LaunchedEffect that is
 * cancelled when the step leaves composition, and the expired and waiting screens share the Fim
 * and Esperando layouts.
 */
package com.cydanex.hub.conta

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Pix
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Charge
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.LoadingState
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TierBadge
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.tierStyle

/** Rota checkout/{planId}: carrega o plano no view model e mostra a etapa do pagamento. */
@Composable
fun CheckoutScreen(nav: NavHostController, planId: String) {
    // viewModel() returns the same instance on every recomposition for the current
    // ViewModelStoreOwner, so the flags and charges it holds persist while this route stays on
    // screen.
    val vm: CheckoutViewModel = viewModel()
    val userState = Shadow.session.user.collectAsStateWithLifecycle()
    // Keyed by planId, so iniciar runs on first composition and again only if the route's planId
    // changes, not on every recomposition.
    LaunchedEffect(planId) { vm.iniciar(planId) }
    val plano = vm.plano
    // The screen accent follows the loaded plan's tier color and falls back to C.accent while
    // loading or on error.
    ShadowScreen(accent = (plano as? Async.Ok)?.data?.let { tierStyle(it.rank).color } ?: C.accent) {
        Column(Modifier.fillMaxSize()) {
            TopBar("Assinatura", onBack = { nav.popBackStack() })
            // Branch order matters: loading and error show even to a signed-out user, and the
            // sign-in prompt comes before the free-plan check, so a signed-out user never sees the
            // free-plan notice.
            when {
                plano is Async.Loading -> LoadingState()
                plano is Async.Err -> ErrorState(plano.message, carregarCheckout(vm))
                // Assinar exige conta.
                userState.value == null -> EmptyState("Entre na sua conta", "Para assinar um plano, entre primeiro.",
                    "Entrar") { nav.navigate(Routes.ENTRAR) }
                // Any price of zero or below counts as free, so such a plan never reaches the
                // payment steps.
                plano is Async.Ok && plano.data.priceCents <= 0 ->
                    EmptyState("Plano grátis", "Este plano não tem pagamento: já vale para todos.")
                // etapa is recomputed on every recomposition from the view model's current state,
                // so the step follows its flags without a stored step of its own.
                plano is Async.Ok -> CheckoutEtapas(vm, plano.data, nav, etapa(vm), vm.charge, userState)
            }
        }
    }
}

/** A etapa do checkout que o estado do view model pede. */
private fun etapa(vm: CheckoutViewModel): String {
    val c = vm.charge
    // The checks run top to bottom and the first match wins: a paid card, Pix or international
    // charge gives "pago" even while a waiting flag is still true, and esperandoCartao wins over
    // esperandoIntl.
    return when {
        vm.cartaoAprovado || c?.status == "paid" || vm.chargeIntl?.status == "paid" -> "pago"
        vm.esperandoCartao -> "cartao"
        // A null chargeIntl fails the pending check, so waiting with no international charge lands
        // on "intlExpirou".
        vm.esperandoIntl -> if (vm.chargeIntl?.status == "pending") "intl" else "intlExpirou"
        c == null -> "resumo"
        // Only a non-null Pix charge gets here; any status other than "pending" or "paid", such as
        // "cancelled", falls to "expirou".
        c.status == "pending" -> "pix"
        else -> "expirou"
    }
}

/** Resumo: o plano, o aceite do aviso (rank 3+) e as formas de pagar: Pix, cartão e internacional. */
@Composable
internal fun Resumo(vm: CheckoutViewModel, plan: Plan, planoAtivo: String?, onTermos: () -> Unit,
                    irParaIntl: () -> Unit) {
    val context = LocalContext.current
    val style = tierStyle(plan.rank)
    // Example: a rank 2 plan gives liberado true at once, while a rank 3 plan keeps both pay
    // buttons disabled until vm.aceitou is true.
    val precisaAceite = plan.rank >= 3
    val liberado = !precisaAceite || vm.aceitou
    // confirmar is remembered here and handed to the card content; the dialog at the end of this
    // function shows while it holds true.
    val confirmar = remember { mutableStateOf(false) }

    GlassCard(Modifier.fillMaxWidth(), borderColor = style.color.copy(alpha = 0.5f)) {
        // The heading reads "Renovar" only when the user's active plan id equals this plan's id; a
        // null planoAtivo always gives "Resumo".
        Eyebrow(if (planoAtivo == plan.id) "Renovar" else "Resumo", color = style.color)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TierBadge(plan.rank)
            Spacer(Modifier.width(8.dp))
            Text(plan.name, style = T.h2)
        }
        Spacer(Modifier.height(6.dp))
        Text("${Fmt.brl(plan.priceCents)} por ${plan.periodDays} dias", style = T.h3)
    }
    // The international strip here and the international button further down both appear only when
    // config.intlCheckout is set.
    if (vm.config.intlCheckout) {
        Spacer(Modifier.height(12.dp))
        FaixaIntl(onClick = irParaIntl, foraDoBrasil = vm.config.intlPaypal)
    }
    // The warning and acceptance box appear only for rank 3 and up; the checkbox writes straight
    // into vm.aceitou, which changes liberado on the next recomposition.
    if (precisaAceite) {
        Spacer(Modifier.height(12.dp))
        AvisoVazamento(onLerAviso = onTermos)
        CaixaAceite(vm.aceitou, { vm.aceitou = it }, "Li o aviso de vazamento e aceito os termos.")
    }

    Spacer(Modifier.height(16.dp))
    ErroBox(vm.erro)
    Spacer(Modifier.height(8.dp))
    // Disabled until the terms are accepted where they are required; vm.gerando drives the
    // button's loading state.
    PrimaryButton("Pagar com Pix", onClick = vm::gerar, modifier = Modifier.fillMaxWidth(),
        icon = Icons.Rounded.Pix, enabled = liberado, loading = vm.gerando,
        gradient = style.brush, contentColor = corSobrePlano(plan.rank))
    Spacer(Modifier.height(8.dp))
    Rodape("O Pix vale por ${plan.periodDays} dias e não renova sozinho.")

    Spacer(Modifier.height(16.dp))
    GlassCard(Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
        // A card subscription whose status is "cancelled" is passed as null, so the card section
        // treats it as absent.
        AssinaturaCartaoContent(vm.cartao?.takeIf { it.status != "cancelled" }, plan, vm, context,
            precisaAceite, style, confirmar)
    }

    if (vm.config.intlCheckout) {
        Spacer(Modifier.height(16.dp))
        ErroBox(vm.erroIntl)
        Spacer(Modifier.height(8.dp))
        // config.intlPaypal chooses the label. The button stays disabled while gerandoIntl is
        // true, so a second tap cannot start another request. pagarIntl receives a callback that
        // opens the link it is given.
        GhostButton(if (vm.config.intlPaypal) "Pagar com PayPal" else "Pagar com cartão internacional",
            onClick = { vm.pagarIntl { context.abrirLink(it) } }, modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.Public, enabled = liberado && !vm.gerandoIntl, color = C.accent2)
    }

    if (confirmar.value) {
        ShadowDialog(onDismiss = { confirmar.value = false }, title = "Cancelar a renovação automática?",
            icon = Icons.Rounded.Autorenew, iconTint = C.danger) {
            Text("Os dias já pagos continuam valendo.", style = T.body)
            Spacer(Modifier.height(16.dp))
            // confirmar is cleared before cancelarCartao runs, so the dialog closes at once
            // whatever the call then does.
            PrimaryButton("Cancelar a renovação", { confirmar.value = false; vm.cancelarCartao() },
                modifier = Modifier.fillMaxWidth(), gradient = SolidColor(C.danger))
            Spacer(Modifier.height(8.dp))
            GhostButton("Manter", { confirmar.value = false }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Pix gerado: QR, código copia-e-cola e o acompanhamento do pagamento. */
@Composable
internal fun PixPendente(vm: CheckoutViewModel, plan: Plan, charge: Charge) {
    val context = LocalContext.current
    // Keyed by charge.id, so acompanhar starts when this step appears and starts again for a new
    // charge; leaving composition cancels it.
    LaunchedEffect(charge.id) { vm.acompanhar() }
    // O QR pode vir como data URL ("data:image/png;base64,...") ou só o base64.
    val qr = remember(charge.qrBase64) {
        // Keyed by qrBase64, so the decode runs once per QR value, not on each recomposition.
        // substringAfter returns the whole string when there is no comma, which covers both input
        // forms. Invalid base64 throws inside runCatching, and undecodable bytes make
        // decodeByteArray return null. Either way qr is null, the image is skipped, and the
        // copy-and-paste code still shows.
        charge.qrBase64?.let { b64 ->
            runCatching {
                val bytes = Base64.decode(b64.substringAfter(","), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Eyebrow("Pix · ${plan.name}")
        Spacer(Modifier.height(6.dp))
        Text(Fmt.brl(charge.amountCents), style = T.hero)
        Text("Pague até ${Fmt.date(charge.expiresAt)}. Esta tela atualiza sozinha.", style = T.small)
        qr?.let {
            Spacer(Modifier.height(14.dp))
            Image(it, "QR Code do Pix", Modifier.align(Alignment.CenterHorizontally).size(220.dp)
                .clip(Radius.md).background(Color.White).padding(8.dp))
        }
        Spacer(Modifier.height(14.dp))
        // The code is cut to three lines on screen, but the copy button copies the full pixCode.
        Text(charge.pixCode, style = T.mono, maxLines = 3)
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Copiar código Pix", { context.copiarTexto("Pix", charge.pixCode, "Código Pix copiado.") },
            modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.ContentCopy)
        Spacer(Modifier.height(12.dp))
        Esperando("Aguardando o pagamento…", vm.semConexao)
    }
}

/** Assinatura no cartão aguardando a aprovação do Mercado Pago. */
@Composable
internal fun CartaoPendente(vm: CheckoutViewModel, plan: Plan) {
    val context = LocalContext.current
    // Keyed by Unit, so acompanharCartao starts once each time this step enters composition.
    LaunchedEffect(Unit) { vm.acompanharCartao() }
    GlassCard(Modifier.fillMaxWidth()) {
        Eyebrow("Cartão · ${plan.name}")
        Spacer(Modifier.height(6.dp))
        Text("Conclua a assinatura na página do Mercado Pago.", style = T.h3)
        Spacer(Modifier.height(12.dp))
        Esperando("Aguardando a aprovação…", vm.semConexao)
        Spacer(Modifier.height(12.dp))
        ErroBox(vm.erroCartao)
        // The open-page button appears only when the card subscription has a checkoutUrl.
        vm.cartao?.checkoutUrl?.let { url ->
            PrimaryButton("Abrir o Mercado Pago", { context.abrirLink(url) }, modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Autorenew)
            Spacer(Modifier.height(8.dp))
        }
        // Disabled while cancelandoCartao is true, so a second tap cannot repeat the cancellation.
        GhostButton(if (vm.cancelandoCartao) "Cancelando..." else "Cancelar a assinatura", vm::cancelarCartao,
            modifier = Modifier.fillMaxWidth(), enabled = !vm.cancelandoCartao, color = C.danger)
        Spacer(Modifier.height(8.dp))
        GhostButton("Voltar", vm::voltarDoCartao, modifier = Modifier.fillMaxWidth())
    }
}

/** Cobrança internacional aberta na página de pagamento (Stripe ou PayPal). */
@Composable
internal fun IntlPendente(vm: CheckoutViewModel, plan: Plan) {
    val context = LocalContext.current
    // Returns before drawing anything when chargeIntl is null. etapa picks "intl" only for a
    // pending charge, but AnimatedContent keeps composing the outgoing step while the transition
    // runs.
    val c = vm.chargeIntl ?: return
    LaunchedEffect(c.id) { vm.acompanharIntl() }
    GlassCard(Modifier.fillMaxWidth()) {
        Eyebrow("Internacional · ${plan.name}")
        Spacer(Modifier.height(6.dp))
        Text("Conclua o pagamento na página que abriu.", style = T.h3)
        Spacer(Modifier.height(12.dp))
        Esperando("Aguardando o pagamento…", vm.semConexao)
        Spacer(Modifier.height(12.dp))
        // When paginaIntl gives no URL, only the waiting banner and Voltar are shown.
        paginaIntl(c)?.let { url ->
            PrimaryButton("Abrir a página de pagamento", { context.abrirLink(url) }, modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Public)
            Spacer(Modifier.height(8.dp))
        }
        GhostButton("Voltar", vm::voltarDoIntl, modifier = Modifier.fillMaxWidth())
    }
}

/** Pagamento confirmado. */
@Composable
internal fun Pago(plan: Plan, onContinuar: () -> Unit) {
    // The scale starts at 0, so the check icon stays invisible until animateSalto changes the
    // value.
    val salto = remember { Animatable(0f) }
    LaunchedEffect(Unit) { salto.animateSalto() }
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Scale is read inside the graphicsLayer block, so each animation frame updates the layer
        // without recomposing this column.
        IconeRedondo(Icons.Rounded.CheckCircle, C.ok, Modifier.graphicsLayer { scaleX = salto.value; scaleY = salto.value },
            tamanho = 88.dp)
        Text("Pagamento confirmado!", style = T.h1)
        Text("O plano ${plan.name} já está ativo na sua conta.", style = T.bodyMuted)
        Spacer(Modifier.height(8.dp))
        PrimaryButton("Ver meu perfil", onContinuar, modifier = Modifier.fillMaxWidth())
    }
}

/** Pix vencido ou cancelado: gera outro. */
@Composable
internal fun Expirou(vm: CheckoutViewModel, cancelada: Boolean) {
    // cancelada comes from the caller's status check and changes only the title; the body text is
    // the same in both cases.
    Fim(if (cancelada) "Cobrança cancelada" else "O Pix venceu", "Nada foi cobrado. Gere um novo código para pagar.") {
        ErroBox(vm.erro)
        PrimaryButton("Gerar outro Pix", vm::gerarOutro, modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.Pix, loading = vm.gerando)
    }
}

/** Cobrança internacional vencida ou cancelada: volta ao resumo. */
@Composable
internal fun IntlExpirou(vm: CheckoutViewModel, cancelada: Boolean) {
    Fim(if (cancelada) "Pagamento cancelado" else "O pagamento venceu", "Nada foi cobrado. Volte e tente de novo.") {
        GhostButton("Voltar", vm::voltarDoIntl, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Shared end-state card for Expirou and IntlExpirou: the warn clock icon, a title and text, then
 * the caller's buttons inside the card's column.
 */
@Composable
private fun Fim(titulo: String, texto: String, acoes: @Composable ColumnScope.() -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        IconeRedondo(Icons.Rounded.Schedule, C.warn)
        Spacer(Modifier.height(10.dp))
        Text(titulo, style = T.h2)
        Text(texto, style = T.bodyMuted)
        Spacer(Modifier.height(14.dp))
        acoes()
    }
}

/**
 * Being offline takes priority: when semConexao is true, the caller's waiting text is replaced by
 * the retry banner.
 */
@Composable
private fun Esperando(texto: String, semConexao: Boolean) {
    if (semConexao) Faixa("Sem conexão. Tentando de novo…", Icons.Rounded.WifiOff, C.warn)
    else Faixa(texto, Icons.Rounded.HourglassTop, C.accent2)
}
