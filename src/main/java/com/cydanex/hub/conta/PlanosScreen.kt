/*
 * Renders the subscription plans screen. It reads the signed-in user from the session flow and
 * loads plans and config asynchronously, then shows a hero, an optional card for the user's
 * current subscription, the plan cards, an international payment strip and a footer. Plan cards
 * are laid out one per row, or two per row when the screen is at least 600 dp wide. Subscribe and
 * renew actions on this screen all go through assinar, which sends a signed-out user to the
 * "entrar" route and a signed-in user to checkout for that plan id. CartaoSeuPlano derives a
 * revoked, expired or active state from the status string and, for an active plan, shows days left
 * and a remaining-time bar drawn by BarraProgresso.
 */
package com.cydanex.hub.conta

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Pix
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.model.Subscription
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TierBadge
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.tierStyle

@Composable
fun PlanosScreen(nav: NavHostController) {
    // Collected with lifecycle awareness, so a change to the session user recomposes the screen. A
    // null user means no one is signed in.
    val user by Shadow.session.user.collectAsStateWithLifecycle()
    // The two loads are independent: plans drives the main content, while config only toggles the
    // international options.
    val plans = rememberAsync { Shadow.api.plans() }
    val cfg = rememberAsync { Shadow.api.config() }
    // Both flags read false while config is loading or has failed. The international strip
    // therefore stays hidden, and the footer receives false, until config loads with the flag set
    // to true.
    val intl = (cfg.state as? Async.Ok)?.data?.intlCheckout == true
    val intlPaypal = (cfg.state as? Async.Ok)?.data?.intlPaypal == true
    // sub is null whenever user is null, so every "current plan" check below is false for a
    // signed-out visitor.
    val sub = user?.subscription
    ShadowScreen {
        Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        Largura {
        val hero = listOf(C.accent, C.accentDeep)
        HeroBanner(
            icone = Icons.Rounded.WorkspacePremium,
            eyebrow = "Assinatura",
            titulo = "Escolha seu plano",
            gradiente = hero,
            sub = "Acesso à comunidade e os jogos em versão completa, sempre que você quiser.")

        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Each plans state gets its own content. On error, the retry hook passed to ErrorState
            // is plans.reload.
            when (val s = plans.state) {
                is Async.Loading -> CartaoCarregando(linhas = 4)
                is Async.Err -> ErrorState(s.message, plans.reload, modifier = Modifier.height(360.dp))
                is Async.Ok -> {
                    val lista = s.data
                    Spacer(Modifier.height(16.dp))

                    // Only a subscription with a status other than "none" and a positive rank gets the card.
                    sub?.takeIf { it.status != "none" && it.rank > 0 }?.let {
                        // Renewing looks up the subscribed plan by planId in the loaded list. If
                        // no listed plan has that id, the user is sent to the LOJA route instead
                        // of checkout.
                        CartaoSeuPlano(it, onRenovar = {
                            lista.firstOrNull { p -> p.id == it.planId }?.let { p -> assinar(nav, user, p) }
                                ?: nav.navigate(Routes.LOJA)
                        })
                        Spacer(Modifier.height(20.dp))
                    }

                    // An empty list shows a retry action. The international strip and the port
                    // request button live in the non-empty branch, so they are not drawn here.
                    if (lista.isEmpty()) {
                        EmptyState(
                            title = "Nenhum plano por aqui",
                            message = "Os planos ainda não foram publicados. Volte daqui a pouco.",
                            action = "Tentar de novo",
                            onAction = plans.reload,
                        )
                    } else {
                        // Read from the current configuration, so rotating or resizing across 600
                        // dp switches between the grid and the single column.
                        val duasColunas = estaEmTablet()
                        var i = 0
                        if (duasColunas) {
                            // maior: monta o grid 2 colunas usando os cards existentes
                            while (i < lista.size) {
                                // idx copies the current i into a val, so the click lambdas below
                                // keep this row's index instead of reading the var after the loop
                                // has advanced it past the end of the list.
                                val idx = i
                                // estreito marks the last card when the count is odd. With 5
                                // plans, the row starting at index 4 has no partner, so a weighted
                                // Spacer keeps that card at half width instead of letting it
                                // stretch across the row.
                                val estreito = lista.size % 2 == 1 && idx + 1 == lista.size
                                Row(
                                    Modifier.fillMaxWidth().padding(bottom = 14.dp),
                                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                    Box(Modifier.weight(1f)) {
                                        // atual compares planId with each plan's id, so with no
                                        // subscription no card is marked as current.
                                        CartaoPlano(
                                            lista[idx], atual = sub?.planId == lista[idx].id, indice = idx,
                                            onAssinar = { assinar(nav, user, lista[idx]) },
                                            onAviso = { nav.navigate(Routes.TERMOS) })
                                    }
                                    // The second cell reads lista[idx + 1], which is in range here
                                    // only because estreito is false.
                                    if (estreito) Spacer(Modifier.weight(1f)) else Box(Modifier.weight(1f)) {
                                        CartaoPlano(
                                            lista[idx + 1], atual = sub?.planId == lista[idx + 1].id, indice = idx + 1,
                                            onAssinar = { assinar(nav, user, lista[idx + 1]) },
                                            onAviso = { nav.navigate(Routes.TERMOS) })
                                    }
                                }
                                // Steps by two per row, so each plan appears exactly once; the
                                // loop ends when i reaches the list size.
                                i += 2
                            }
                        } else {
                        // On narrower screens the cards stack vertically, each followed by 16 dp
                        // of space. indice still staggers their entrance animation.
                        lista.forEachIndexed { idx, p ->
                            CartaoPlano(
                                plan = p,
                                atual = sub?.planId == p.id,
                                indice = idx,
                                onAssinar = { assinar(nav, user, p) },
                                onAviso = { nav.navigate(Routes.TERMOS) })
                            Spacer(Modifier.height(16.dp))
                        }
                        }
                        // The international payment strip is shown only with intlCheckout on and a paid
                        // plan loaded; it offers PayPal or an international card, by the provider.
                        // Primeiro plano pago, oferecido na faixa internacional
                        val planoIntl = lista.firstOrNull { it.priceCents > 0 }
                        // planoIntl is the first plan in list order with a price above zero, not
                        // necessarily the cheapest one.
                        if (intl && planoIntl != null) {
                            Spacer(Modifier.height(12.dp))
                            // For a signed-in user, IntlAtalho.pedir() runs before the usual
                            // assinar navigation. A signed-out user is only routed to "entrar".
                            FaixaIntl(onClick = {
                                if (user != null) IntlAtalho.pedir()
                                assinar(nav, user, planoIntl)
                            }, foraDoBrasil = intlPaypal)
                        }
                        // Pedido de port: exclusivo do rank 5; abaixo disso a tela mostra o convite.
                        Spacer(Modifier.height(12.dp))
                        // Navigates to PEDIDO_PORT. The button is drawn for any user once a
                        // non-empty list has loaded.
                        GhostButton("Pedido de port", onClick = { nav.navigate(Routes.PEDIDO_PORT) },
                            modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.SportsEsports, color = C.gold)
                    }
                }
            }
            // The footer sits outside the plans state switch, so it also shows during loading and
            // on error, using the config flags as they stand at that moment.
            RodapeConformidade(intl, intlPaypal)
        }
        }
    }
    }
}

/**
 * This is the single routing point for subscribe and renew. No user means the "entrar" route;
 * otherwise it goes to the checkout route built from the plan id.
 */
private fun assinar(nav: NavHostController, user: com.cydanex.hub.core.model.User?, p: Plan) {
    if (user == null) nav.navigate("entrar")
    else nav.navigate(Routes.checkout(p.id))
}

/** Status do plano atual, vencimento e base de renovação. */
@Composable
fun CartaoSeuPlano(sub: Subscription, onRenovar: () -> Unit, modifier: Modifier = Modifier) {
    val style = tierStyle(sub.rank)
    // Revoked is checked before expired in every branch below. Any other status string is rendered
    // as active, including values this code does not name.
    val revogado = sub.status == "revoked"
    val vencido = sub.status == "expired"
    // A revoked subscription uses the danger colour for the eyebrow, gradient and border. Expired
    // and active subscriptions keep the tier colour.
    val tom = if (revogado) C.danger else style.color

    Column(modifier.fillMaxWidth()
        .clip(Radius.lg)
        .background(Brush.verticalGradient(
            listOf(tom.copy(alpha = 0.16f), C.panel.copy(alpha = 0.92f))))
        .border(1.dp, tom.copy(alpha = 0.55f), Radius.lg)
        .padding(16.dp),
        horizontalAlignment = Alignment.Start) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Eyebrow("Seu plano", color = tom)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TierBadge(sub.rank)
                    Text(style.role, style = T.label.copy(color = C.muted))
                }
            }
            when {
                // The pill follows the same priority: revoked first, then expired, otherwise
                // "Ativo".
                revogado -> Pill("Revogado", color = C.danger, icon = Icons.Rounded.Block)
                vencido -> Pill("Vencido", color = C.warn, icon = Icons.Rounded.Schedule)
                else -> Pill("Ativo", color = C.ok, icon = Icons.Rounded.CheckCircle)
            }
        }

        Spacer(Modifier.height(14.dp))

        val expira = sub.expiresAt
        when {
            revogado -> {
                Text("Sua assinatura foi revogada.", style = T.h3)
                Spacer(Modifier.height(4.dp))
                // A null or blank revokedReason falls back to "não informado.".
                Text(
                    "Motivo: " + (sub.revokedReason?.takeIf { it.isNotBlank() } ?: "não informado."),
                    style = T.small.copy(color = C.fg))
                Spacer(Modifier.height(4.dp))
                Text("O acesso às versões beta e alpha foi encerrado.", style = T.small)
            }
            vencido -> {
                // When expiresAt is null, the expired message omits the date.
                Text(if (expira != null) "Venceu em ${Fmt.date(expira)}." else "Seu plano venceu.",
                    style = T.h3)
                Spacer(Modifier.height(4.dp))
                Text("Renove para voltar a ter os benefícios. Pix não renova sozinho.",
                    style = T.small)
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Renovar por Pix", onClick = onRenovar, modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Pix, gradient = style.brush, contentColor = corSobrePlano(sub.rank))
            }
            else -> {
                // restam is null when there is no expiry date. acabando is true at 5 days or
                // fewer, so 5 days left triggers the warning and 6 does not; 0 reads "Vence hoje"
                // and 1 uses the singular form.
                val restam = expira?.let { Fmt.daysLeft(it) }
                val acabando = restam != null && restam <= 5
                if (expira != null && restam != null) {
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                        Text(
                            when {
                                restam == 0 -> "Vence hoje"
                                restam == 1 -> "Vence em 1 dia"
                                else -> "Vence em $restam dias"
                            },
                            modifier = Modifier.weight(1f),
                            style = T.h3.copy(color = if (acabando) C.warn else C.fg))
                        Text(Fmt.date(expira), style = T.mono.copy(color = C.muted))
                    }
                    Spacer(Modifier.height(8.dp))
                    // Sem startedAt, assume um período de 30 dias até o vencimento.
                    val inicio = sub.startedAt ?: (expira - 30L * 86_400_000L)
                    // coerceAtLeast(1) prevents division by zero if startedAt equals expiresAt.
                    val dur = (expira - inicio).coerceAtLeast(1L)
                    // The current time is read during composition, so the bar reflects the moment
                    // the card last recomposed.
                    val falta = expira - System.currentTimeMillis()
                    // The bar shows the fraction of the period still remaining, clamped to 0..1.
                    // With a 30-day period and 15 days left, 15/30 = 0.5. Past expiry, falta is
                    // negative and the bar clamps to empty.
                    BarraProgresso((falta.toFloat() / dur).coerceIn(0f, 1f),
                        if (acabando) Brush.horizontalGradient(listOf(C.warn, C.danger))
                        else style.brush)
                } else {
                    Text("Plano ativo.", style = T.h3)
                }

                // The warning strip and the filled renew button both depend on acabando. Near
                // expiry the action is emphasised; otherwise the same onRenovar is offered as a
                // ghost button.
                if (acabando) {
                    Spacer(Modifier.height(12.dp))
                    Faixa("Seu plano está acabando. O Pix não renova sozinho: renove para não perder o acesso.",
                        Icons.Rounded.Schedule, C.warn)
                }

                Spacer(Modifier.height(14.dp))
                if (acabando) {
                    PrimaryButton("Renovar +30 dias", onClick = onRenovar, modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Pix, gradient = style.brush, contentColor = corSobrePlano(sub.rank))
                } else {
                    GhostButton("Renovar +30 dias", onClick = onRenovar, modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Pix, color = style.color)
                }
            }
        }
    }
}

@Composable
fun BarraProgresso(valor: Float, brush: Brush, modifier: Modifier = Modifier) {
    // Remembered once and started at 0, so the first display grows from empty. A later value
    // change animates from the current fill over 700 ms, because LaunchedEffect restarts keyed on
    // valor.
    val p = remember { Animatable(0f) }
    LaunchedEffect(valor) { p.animateTo(valor.coerceIn(0f, 1f), tween(700)) }
    Box(modifier.fillMaxWidth().height(8.dp).clip(Radius.pill).background(C.line)) {
        // The fill is scaled horizontally about its left edge through transformOrigin (0, 0.5)
        // instead of changing its width. The animation therefore changes only the drawing layer on
        // each frame.
        Box(Modifier.fillMaxSize()
            .graphicsLayer { scaleX = p.value; transformOrigin =
                androidx.compose.ui.graphics.TransformOrigin(0f, 0.5f) }
            .clip(Radius.pill).background(brush))
    }
}

/** Card de plano: banda de cor, ícone, nome, preço, benefícios e CTA. */
@Composable
private fun CartaoPlano(
    plan: Plan, atual: Boolean, indice: Int, onAssinar: () -> Unit, onAviso: () -> Unit) {
    val style = tierStyle(plan.rank)
    // Rank 5 or higher counts as premium and is always treated as highlighted. A price of zero or
    // less counts as free.
    val premium = plan.rank >= 5
    val gratis = plan.priceCents <= 0
    val destacado = plan.highlight || premium
    val entrada = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The entrance delay grows by 70 ms per index and is capped at 350 ms, so index 3 waits
        // 210 ms and index 5 onward waits 350 ms. Keyed on Unit, it runs once per card instance.
        entrada.animateTo(1f, tween(380, delayMillis = (indice * 70).coerceAtMost(350)))
    }

    // Both alpha and a 24 dp vertical offset follow entrada. At 0 the card is invisible and
    // shifted 24 dp down; at 1 it is opaque and in place.
    Column(Modifier.fillMaxWidth()
        .graphicsLayer { alpha = entrada.value; translationY = (1f - entrada.value) * 24.dp.toPx() }
        .clip(Radius.lg)
        .background(Brush.verticalGradient(listOf(
            style.color.copy(alpha = if (destacado) 0.20f else 0.10f),
            C.panel.copy(alpha = 0.94f),
            C.panel.copy(alpha = 0.94f))))
        .border(if (destacado) 1.5.dp else 1.dp,
            if (destacado) style.brush
            else Brush.linearGradient(listOf(style.color.copy(alpha = 0.35f), C.line)),
            Radius.lg)) {

        // Banda de cor no topo
        Box(Modifier.fillMaxWidth().height(5.dp).background(style.brush))

        Column(Modifier.padding(18.dp)) {
            // Cabeçalho: ícone + nome + selo
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Premium is checked first, so a premium plan with a zero price still gets the
                // premium icon rather than the free one.
                val icone = when {
                    premium -> Icons.Rounded.WorkspacePremium
                    gratis -> Icons.Rounded.SportsEsports
                    else -> Icons.Rounded.Shield
                }
                Box(Modifier.size(46.dp).clip(Radius.md).background(style.brush),
                    contentAlignment = Alignment.Center) {
                    Icon(icone, null, Modifier.size(26.dp),
                        tint = if (gratis) Color.White else corSobrePlano(plan.rank))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(plan.name, style = T.h1.copy(
                        color = if (gratis) C.fg else style.color))
                    // A blank role falls back to the tier style's role.
                    Text(plan.role.ifBlank { style.role },
                        style = T.label.copy(color = C.muted))
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.End) {
                    if (atual) Pill("Seu plano", color = C.ok, icon = Icons.Rounded.CheckCircle)
                    // The premium badge takes the place of "Recomendado", so a highlighted premium
                    // plan shows only "Tudo liberado", possibly alongside "Seu plano".
                    if (premium) Pill("Tudo liberado", color = C.gold, solid = true)
                    else if (plan.highlight) Pill("Recomendado", color = style.color, solid = true)
                }
            }

            Spacer(Modifier.height(16.dp))

            // Preço
            Row(verticalAlignment = Alignment.Bottom) {
                // Free plans show "Grátis" and skip the period suffix. Paid plans show the
                // formatted cents followed by "por N dias" from periodDays.
                Text(if (gratis) "Grátis" else Fmt.brl(plan.priceCents),
                    style = T.hero.copy(
                        color = C.fg, fontSize = 40.sp, lineHeight = 42.sp))
                if (!gratis) {
                    Spacer(Modifier.width(8.dp))
                    Text("por ${plan.periodDays} dias", modifier = Modifier.padding(bottom = 7.dp),
                        style = T.small)
                }
            }
            // The tagline and its spacer are skipped entirely when the tagline is blank.
            if (plan.tagline.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(plan.tagline, style = T.bodyMuted)
            }

            Spacer(Modifier.height(14.dp))

            // Benefícios
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each benefit string becomes one row with a tier-coloured check icon. An empty
                // list draws nothing between the spacers.
                plan.benefits.forEach { b ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Rounded.CheckCircle, null, Modifier.padding(top = 2.dp).size(18.dp), tint = style.color)
                        Text(b, style = T.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
                            modifier = Modifier.weight(1f))
                    }
                }
            }

            // Aviso de vazamento a partir do rank 3
            if (plan.rank >= 3) {
                Spacer(Modifier.height(14.dp))
                // Shown from rank 3 upward; its read-more action is the onAviso passed in, which
                // on this screen navigates to TERMOS.
                AvisoVazamento(onLerAviso = onAviso)
            }

            when {
                // Free plans get no button, only a note, so onAssinar is never reachable for them
                // from this card.
                gratis -> {
                    Spacer(Modifier.height(12.dp))
                    Text("Disponível para todos, sem pagar nada.", style = T.small)
                }
                else -> {
                    Spacer(Modifier.height(16.dp))
                    // For the user's current plan the button becomes a renewal labelled with that
                    // plan's periodDays. Both labels call the same onAssinar.
                    val renovar = atual
                    PrimaryButton(if (renovar) "Renovar +${plan.periodDays} dias" else "Assinar ${plan.name}",
                        onClick = onAssinar, modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Pix, gradient = style.brush,
                        contentColor = corSobrePlano(plan.rank))
                }
            }
        }
    }
}

/** Tablet: largura de 600 dp ou mais, onde os planos vão dois por linha. */
@Composable
private fun estaEmTablet(): Boolean = LocalConfiguration.current.screenWidthDp >= 600
