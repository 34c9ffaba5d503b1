/*
 * Renders the credit-card auto-renewal part of checkout, showing the monthly price from the plan.
 * When a card subscription already exists, it shows a status banner and a cancel button that only
 * sets the shared confirmar flag, so cancelling waits for the caller's confirmation step.
 * Otherwise it collects the Mercado Pago e-mail and starts the subscription through
 * model.assinarCartao, opening the link that model returns. Both branches read model state, so
 * errors and loading appear as the view model changes.
 */
package com.cydanex.hub.conta

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.CardSubscription
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TierStyle

// Cartão de crédito, em renovação automática. O cartão é
// digitado na página do Mercado Pago; o app não encosta no número.

@Composable
internal fun ColumnScope.AssinaturaCartaoContent(sub: CardSubscription?, plan: Plan, model: CheckoutViewModel, context: Context, precisaAceite: Boolean, style: TierStyle, confirmar: MutableState<Boolean>) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconeRedondo(Icons.Rounded.Autorenew, style.color)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Renovação automática", style = T.h3)
                // Fmt.brl formats the plan's price, which is held in cents.
                Text("${Fmt.brl(plan.priceCents)} por mês no cartão de crédito", style = T.small)
            }
        }
        Spacer(Modifier.height(12.dp))

        // A non-null sub means a card subscription is active, so the subscribe form is replaced by
        // status and cancel.
        if (sub != null) {
            val estado = when {
                sub.planId == plan.id -> "Você já assina este plano no cartão."
                else -> "Você já tem uma assinatura no cartão de outro plano."
            }
            val nextPaymentAt = sub.nextPaymentAt
            // Without a next payment date this is empty, so the banner ends after the status
            // sentence.
            val depois = if (nextPaymentAt != null) " Próxima cobrança em ${Fmt.date(nextPaymentAt)}." else ""
            // For example, a subscription to another plan yields the other-plan sentence, the
            // optional date sentence, then this request to cancel first.
            val aviso = if (sub.planId != plan.id) " Cancele ela antes de assinar este." else ""
            Faixa("$estado$depois$aviso", Icons.Rounded.Info, C.accent2)
            Spacer(Modifier.height(12.dp))
            // The same erroCartao field is shown in both branches, so a cancel error and a
            // subscribe error share one box.
            ErroBox(model.erroCartao)
            // Disabled while cancelandoCartao is true, which prevents repeated cancel requests.
            GhostButton(
                if (model.cancelandoCartao) "Cancelando..." else "Cancelar a renovação automática",
                // Só pede a confirmação; o cancelamento acontece depois dela.
                { confirmar.value = true },
                enabled = !model.cancelandoCartao, color = C.danger,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // Edits model.emailMp directly; maxLength caps the input at 254 characters.
            ShadowField(model.emailMp, { model.emailMp = it },
                label = "E-mail da sua conta Mercado Pago",
                modifier = Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Email, maxLength = 254)
            Spacer(Modifier.height(8.dp))
            ErroBox(model.erroCartao)
            Spacer(Modifier.height(4.dp))
            // Enabled only when acceptance isn't required or the user has accepted; it shows
            // loading while assinandoCartao is true.
            PrimaryButton("Assinar no cartão", {
                // The view model passes back a link, and context.abrirLink opens it so the card is
                // entered outside the app.
                model.assinarCartao { link -> context.abrirLink(link) }
            },
                modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.CreditCard,
                enabled = !precisaAceite || model.aceitou, loading = model.assinandoCartao,
                gradient = style.brush, contentColor = corSobrePlano(plan.rank))
            Spacer(Modifier.height(8.dp))
            Rodape("O cartão é digitado na página do Mercado Pago, não no app. " +
                "Cobra todo mês; cancele quando quiser e os dias pagos continuam valendo.")
        }
    }
}
