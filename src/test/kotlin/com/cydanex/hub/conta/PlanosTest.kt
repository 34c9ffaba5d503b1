/*
 * Covers the plans tab and checkout against the backend stub. This includes plan listing, the
 * signed-out redirect, Pix charges that get paid or expire, the leak-terms gate on a higher plan,
 * a card subscription and its cancellation, and port requests that depend on plan rank. Payment
 * outcomes are driven from the test by editing the stub's charges, and the checkout screen's own
 * polling must notice the change. Accounts come from entrarComConta, which can also buy a plan up
 * front.
 */
package com.cydanex.hub.conta

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.entrarComConta
import com.cydanex.hub.regraDoApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlanosTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    /**
     * Passes the first-use notice, opens the Plans tab and waits for a subscribe button, which
     * shows that the plans have loaded from the backend.
     */
    private fun abrirPlanos() {
        regra.aceitarAviso()
        regra.onNodeWithContentDescription("Planos").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Assinar Shadow 1"), ESPERA)
    }

    /**
     * Scrolls before tapping because the checkout and plan screens can be taller than the display.
     */
    private fun tocar(texto: String) = regra.onNode(hasText(texto) and hasClickAction()).performScrollTo().performClick()

    /** Entra, abre o checkout do Shadow 1 e gera o Pix: o código do substituto aparece. */
    private fun gerarPix() {
        // Signing in first means Assinar leads to checkout rather than to the sign-in prompt.
        entrarComConta()
        abrirPlanos()
        tocar("Assinar Shadow 1")
        regra.waitUntilAtLeastOneExists(hasText("Pagar com Pix"), ESPERA)
        tocar("Pagar com Pix")
        // The code prefix comes from the stub, so seeing it proves a charge was created on the
        // backend.
        regra.waitUntilAtLeastOneExists(hasText("PIX-STUB-", substring = true), ESPERA)
        regra.onNodeWithText("Aguardando o pagamento…").assertExists()
    }

    @Test
    fun planosDoBackendESemContaAssinarLevaAoEntrar() {
        // No account is created here, so subscribing must send the user to sign in.
        abrirPlanos()
        // A plan name may appear more than once, so onFirst only checks that each one appears at
        // least once.
        listOf("Gratuito", "Shadow 1", "Shadow 3", "Shadow 4", "Shadow LL")
            .forEach { regra.onAllNodesWithText(it).onFirst().assertExists() }
        tocar("Assinar Shadow 3")
        regra.waitUntilAtLeastOneExists(hasText("Sua conta guarda seu plano", substring = true), ESPERA)
    }

    @Test
    fun pixPendenteAcompanhadoAtePago() {
        gerarPix()
        // Só o teste marca a cobrança paga; o acompanhamento da tela a encontra paga.
        Backend.pagar(Backend.stub.cobrancas.single().v.id)
        regra.waitUntilAtLeastOneExists(hasText("Pagamento confirmado!"), ESPERA)
    }

    @Test
    fun pixVencidoMostraExpirou() {
        gerarPix()
        // O substituto vence a cobrança pendente pelo relógio de verdade: adianta a validade.
        synchronized(Backend.stub) { Backend.stub.cobrancas.single().let { it.v = it.v.copy(expiresAt = 0) } }
        regra.waitUntilAtLeastOneExists(hasText("O Pix venceu"), ESPERA)
        regra.onNodeWithText("Gerar outro Pix").assertExists()
    }

    @Test
    fun planoDoRank3SoCobraDepoisDoAceite() {
        entrarComConta()
        abrirPlanos()
        tocar("Assinar Shadow 3")
        regra.waitUntilAtLeastOneExists(hasText("Pagar com Pix"), ESPERA)
        // Sem o aceite, o Pix fica desligado e o toque não cria cobrança.
        tocar("Pagar com Pix")
        // The Pix button stays disabled before the terms are accepted, and the stub's empty charge
        // list confirms the tap sent nothing.
        regra.onNode(hasText("Pagar com Pix") and hasClickAction()).assertIsNotEnabled()
        assertTrue(Backend.stub.cobrancas.isEmpty())
        // Ticking the terms is what lets the next tap on Pix create a charge.
        tocar("Li o aviso de vazamento e aceito os termos.")
        tocar("Pagar com Pix")
        regra.waitUntilAtLeastOneExists(hasText("PIX-STUB-", substring = true), ESPERA)
    }

    @Test
    fun cartaoFicaPendenteESeCancela() {
        entrarComConta()
        abrirPlanos()
        tocar("Assinar Shadow 1")
        regra.waitUntilAtLeastOneExists(hasText("Assinar no cartão"), ESPERA)
        tocar("Assinar no cartão")
        regra.waitUntilAtLeastOneExists(hasText("Aguardando a aprovação…"), ESPERA)
        tocar("Cancelar a assinatura")
        // Cancelada, volta ao resumo com o formulário do cartão de novo.
        regra.waitUntilAtLeastOneExists(hasText("E-mail da sua conta Mercado Pago"), ESPERA)
        // After cancelling, the notice about an existing card subscription must be gone.
        regra.onNodeWithText("Você já assina este plano no cartão.", substring = true).assertDoesNotExist()
    }

    @Test
    fun pedidoDePortDoRank5EnviadoComStatus() {
        // With a planId, entrarComConta accepts the leak terms and pays the checkout in the stub,
        // so the account starts on that plan.
        entrarComConta(planId = "shadowll")
        abrirPlanos()
        tocar("Pedido de port")
        regra.waitUntilAtLeastOneExists(hasText("Enviar pedido"), ESPERA)
        regra.onNodeWithText("Nome do jogo").performTextInput("Halo Reach")
        // Picks the target platform by its label before sending.
        tocar("Xbox 360")
        tocar("Enviar pedido")
        regra.waitUntilAtLeastOneExists(hasText("Seu pedido de port"), ESPERA)
        // Recarregado do backend, o pedido continua lá com o status.
        tocar("Atualizar")
        regra.waitUntilAtLeastOneExists(hasText("Halo Reach"), ESPERA)
        regra.onNodeWithText("Xbox 360", substring = true).assertExists()
        // The status label may appear in more than one place, so only the first match is checked.
        regra.onAllNodesWithText("Enviado").onFirst().assertExists()
    }

    @Test
    fun pedidoDePortAbaixoDoRank5SoVeOConvite() {
        // On a plan below the top one, the port screen shows only the invitation, not the form.
        entrarComConta(planId = "shadow4")
        abrirPlanos()
        tocar("Pedido de port")
        regra.waitUntilAtLeastOneExists(hasText("Ver o plano Shadow LL"), ESPERA)
        regra.onNodeWithText("Enviar pedido").assertDoesNotExist()
        // O convite leva de volta aos planos.
        tocar("Ver o plano Shadow LL")
        // Waiting for the invitation to vanish first keeps the next check from matching a button
        // on the old screen.
        regra.waitUntilDoesNotExist(hasText("Ver o plano Shadow LL"), ESPERA)
        regra.waitUntilAtLeastOneExists(hasText("Pedido de port") and hasClickAction(), ESPERA)
    }
}
