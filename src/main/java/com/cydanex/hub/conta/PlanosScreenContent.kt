package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pix
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.model.Subscription
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.AsyncHandle
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.shimmer

/**
 * Renders the plans screen as a composable lambda over ColumnScope, built from the subscription,
 * the plan loader and the international payment flags.
 */
private class PlanosScreenContent(
    private val sub: Subscription?,
    private val nav: NavHostController,
    private val planos: AsyncHandle<List<Plan>>,
    private val intl: Boolean,
    private val userState: State<User?>,
    private val intlPaypal: Boolean,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {

            Spacer(Modifier.height(20.dp))
            Eyebrow("Assinaturas")
            Spacer(Modifier.height(6.dp))
            Text("Escolha seu rank", style = T.hero)
            Spacer(Modifier.height(6.dp))
            Text(
                "Apoie o Shadow Ports e jogue as versões novas antes de todo mundo.",
                style = T.bodyMuted,
            )
            Spacer(Modifier.height(18.dp))

            // Cartão de status
            sub?.let { s ->
                if (s.status != "none" && s.rank > 0) {
                    // Shown only when the subscription has a status other than "none" and a
                    // positive rank. Managing it opens checkout for the current plan.
                    CartaoSeuPlano(sub = s, onGerenciar = { nav.navigate(Routes.checkout(s.planId)) })
                    Spacer(Modifier.height(18.dp))
                }
            }

            // Lista de planos
            when (val p = planos.state) {
                is Async.Loading -> repeat(3) {
                    // While loading, three shimmering placeholders stand in for the plan cards.
                    Box(
                        Modifier
                            .fillMaxWidth().height(260.dp)
                            .clip(Radius.lg)
                            .background(C.panel.copy(alpha = 0.7f))
                            .shimmer(),
                    )
                    Spacer(Modifier.height(14.dp))
                }
                is Async.Err -> ErrorState(p.message, planos.reload, modifier = Modifier.height(360.dp))
                is Async.Ok -> {
                    // Cards are ordered by ascending rank. Ties keep their order from the list.
                    val list = p.data.sortedBy { it.rank }
                    // With an empty list, planoIntl is null and the loop draws nothing, so only
                    // the empty state appears.
                    if (list.isEmpty()) {
                        EmptyState(
                            title = "Nenhum plano por aqui",
                            subtitle = "Os planos ainda não foram publicados. Volte daqui a pouco.",
                            ctaLabel = "Tentar de novo",
                            onCta = planos.reload,
                        )
                    }
                    // With no active subscription, the plan with id "free" counts as the current
                    // one.
                    val planoAtivoId = if (sub.ativa()) sub!!.planId else "free"
                    // Primeiro plano pago, oferecido na faixa internacional
                    val planoIntl = list.firstOrNull { it.priceCents > 0 }
                    if (intl && planoIntl != null) {
                        FaixaIntl(onAssinar = {
                            if (userState.value != null) IntlAtalho.pedir()
                            assinar(nav, userState, planoIntl)
                        }, paypalOfertM1 = intlPaypal)
                        Spacer(Modifier.height(14.dp))
                    }
                    list.forEachIndexed { i, plan ->
                        CartaoPlano(
                            plan = plan,
                            isAtivo = userState.value != null && plan.id == planoAtivoId,
                            index = i,
                            onEscolher = { assinar(nav, userState, plan) },
                            onTermosVaza = { nav.navigate("termos-vazamento") },
                        )
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Pix, null, modifier = Modifier.size(18.dp), tint = C.ok)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = when {
                        // The last payment option is PayPal or an international card, depending on
                        // intlPaypal.
                        intl -> if (intlPaypal)
                            "Pix (30 dias), cartão com renovação automática ou PayPal."
                        else "Pix (30 dias), cartão com renovação automática ou cartão internacional."
                        else -> "Pix (30 dias) ou cartão com renovação automática."
                    },
                    style = T.small,
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
