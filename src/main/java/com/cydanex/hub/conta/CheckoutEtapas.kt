/*
 * Shows one checkout step, picked by a string key, and animates the change when the key changes.
 * Each step sits in a scrolling column with horizontal padding. The key chooses which screen
 * composable runs, and the view model, plan, charge and navigation controller are passed on to it.
 * The scroll state and coroutine scope are remembered inside the animated content, so each step
 * gets its own scroll position.
 */
package com.cydanex.hub.conta

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.Charge
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.model.User
import kotlinx.coroutines.launch

@Composable
fun CheckoutEtapas(
    vm: CheckoutViewModel,
    plan: Plan,
    nav: NavHostController,
    etapa: String,
    charge: Charge?,
    userState: State<User?>,
) {
    // Reading the user through this delegate makes a change in userState recompose the summary
    // with the current active plan.
    val user by userState

    AnimatedContent(targetState = etapa) { e ->
        val scroll = rememberScrollState()
        // This scope is tied to the step's content, so a scroll launched from irParaIntl is
        // cancelled when that step leaves composition.
        val scope = rememberCoroutineScope()
        // Rola a tela até o fim
        val irParaIntl: () -> Unit = { scope.launch { scroll.animateScrollTo(scroll.maxValue) } }
        // This runs once each time the "resumo" content enters composition, and it resets the
        // scroll to the top; a shortcut asked from the plans' international strip then scrolls to
        // the end.
        if (e == "resumo") LaunchedEffect(Unit) {
            scroll.scrollTo(0)
            // The two suspend calls run in order, so this call starts only after the reset to the
            // top has finished.
            scrollToIntlEnd(vm, scroll)
        }
        Column(
            modifier              = Modifier.fillMaxSize().verticalScroll(scroll),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start,
        ) {
            Largura(larguraMax = 560.dp) {
                Column(
                    modifier            = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(8.dp))
                    // Any key other than the six named ones falls to Expirou. The cancelled flags
                    // are true only for the exact status "cancelled", and a null charge gives
                    // false.
                    when (e) {
                        "cartao" -> CartaoPendente(vm, plan)
                        "resumo" -> {
                            // This is null unless the user has a subscription whose ativa() holds.
                            // For example, a missing user, no subscription, or a subscription
                            // where ativa() is false all give null.
                            val planoAtivo = user?.subscription?.takeIf { it.ativa() }?.planId
                            Resumo(
                                vm, plan, planoAtivo,
                                onTermos    = { nav.navigate("termos-vazamento") },
                                irParaIntl
                            )
                        }
                        "pix" -> charge?.let { PixPendente(vm, plan, it) }
                        "intl" -> IntlPendente(vm, plan)
                        "pago" -> Pago(
                            plan,
                            onContinuar = {
                                nav.popBackStack()
                                nav.irParaAba("perfil")
                            }
                        )
                        "intlExpirou" -> IntlExpirou(vm, vm.chargeIntl?.status == "cancelled")
                        else -> Expirou(vm, charge?.status == "cancelled")
                    }
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
