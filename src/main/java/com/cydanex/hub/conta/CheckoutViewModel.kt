package com.cydanex.hub.conta

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.CardSubscription
import com.cydanex.hub.core.model.Charge
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.userMessage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Estado da tela de checkout. Carrega o plano escolhido, gera a cobrança e
 * acompanha o status — quando o pagamento cai, atualiza o perfil.
 */
class CheckoutViewModel : ViewModel() {

    var plano: Async<Plan> by mutableStateOf(Async.Loading)
        private set
    var config: AppConfig by mutableStateOf(AppConfig())
        private set
    var charge: Charge? by mutableStateOf(null)
        private set
    var gerando: Boolean by mutableStateOf(false)
        private set
    var erro: String? by mutableStateOf(null)
        private set
    var semConexao: Boolean by mutableStateOf(false)
        private set
    var aceitou: Boolean by mutableStateOf(false)

    // Assinatura por cartão.
    var cartao: CardSubscription? by mutableStateOf(null)
        private set
    var emailMp: String by mutableStateOf("")
    var assinandoCartao: Boolean by mutableStateOf(false)
        private set
    var cancelandoCartao: Boolean by mutableStateOf(false)
        private set
    var erroCartao: String? by mutableStateOf(null)
        private set
    var esperandoCartao: Boolean by mutableStateOf(false)
        private set
    var cartaoAprovado: Boolean by mutableStateOf(false)
        private set

    // Evita nova atualização do perfil enquanto uma já foi feita ou está em andamento.
    private var perfilAtualizado = false

    private var planId: String? = null

    fun iniciar(id: String) {
        // Calling again with the same id does not reload, so re-entering the screen keeps its
        // state.
        if (planId == id) return
        planId = id
        carregar()
    }

    fun carregar() {
        val id = planId ?: return
        plano = Async.Loading
        viewModelScope.launch {
            plano = try {
                val lista = Shadow.api.plans()
                val escolhido = lista.find { it.id == id }
                    ?: throw ApiException("not_found", "Plano não encontrado.")
                // Rank 3 or higher needs the loaded config, because checkout sends
                // config.leakTermsVersion when accepting the terms; if /config fails here, the
                // whole screen goes to Err.
                if (escolhido.rank >= 3) {
                    // Rank 3 ou mais: o config é obrigatório.
                    config = Shadow.api.config()
                } else {
                    // Nos demais planos, se o /config falhar, segue mesmo assim.
                    tentar { Shadow.api.config() }.onSuccess { config = it }
                }
                // An email the user already typed is kept. A payer email from an existing card
                // subscription takes priority over it.
                if (emailMp.isBlank()) emailMp = Shadow.session.user.value?.email.orEmpty()
                tentar { Shadow.api.cardSubscription() }.onSuccess { sub ->
                    cartao = sub
                    if (sub != null && sub.payerEmail.isNotBlank()) {
                        emailMp = sub.payerEmail
                    }
                }
                Async.Ok(escolhido)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Async.Err(e.userMessage())
            }
        }
    }

    fun gerar() {
        val p = (plano as? Async.Ok)?.data ?: return
        // A PIX charge is never generated while a card subscription or an international charge is.
        if (gerando || gerandoIntl || assinandoCartao) return
        gerando = true
        erro = null
        viewModelScope.launch {
            try {
                // The terms are accepted before the charge. If acceptance fails, no charge is
                // created.
                if (p.rank >= 3) Shadow.api.acceptLeakTerms(config.leakTermsVersion)
                charge = Shadow.api.checkout(p.id)
                semConexao = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                erro = e.userMessage()
            } finally {
                gerando = false
            }
        }
    }

    /**
     * Cria a assinatura por cartão e, se ficar pendente, entrega a URL de
     * checkout pra UI abrir.
     */
    fun assinarCartao(abrir: (String) -> Unit) {
        val p = (plano as? Async.Ok)?.data ?: return
        if (assinandoCartao || gerandoIntl || gerando) return
        if (!emailValido(emailMp)) {
            erroCartao = "Digite o e-mail da sua conta do Mercado Pago."
            return
        }
        assinandoCartao = true
        erroCartao = null
        viewModelScope.launch {
            try {
                if (p.rank >= 3) Shadow.api.acceptLeakTerms(config.leakTermsVersion)
                val sub = Shadow.api.subscribeCard(p.id, emailMp.trim())
                cartao = sub
                if (sub.status == "pending") {
                    sub.checkoutUrl?.let {
                        // This is set before abrir, so that acompanharCartao finds the wait
                        // already active. Without a checkoutUrl there is no wait and the page is
                        // not opened.
                        esperandoCartao = true
                        abrir(it)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                erroCartao = e.userMessage()
            } finally {
                assinandoCartao = false
            }
        }
    }

    fun cancelarCartao() {
        if (cancelandoCartao) return
        cancelandoCartao = true
        erroCartao = null
        viewModelScope.launch {
            try {
                cartao = Shadow.api.cancelCardSubscription()
                esperandoCartao = false
                atualizarPerfil()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                erroCartao = e.userMessage()
            } finally {
                cancelandoCartao = false
            }
        }
    }

    fun voltarDoCartao() {
        esperandoCartao = false
    }

    /** Acompanha a assinatura por cartão até ser aprovada ou a espera acabar. */
    suspend fun acompanharCartao() {
        // The loop ends when voltarDoCartao or a cancellation clears esperandoCartao, or when
        // approval is confirmed. Until then it polls every 4 s.
        while (esperandoCartao && !cartaoAprovado) {
            delay(4_000)
            tentar { Shadow.api.cardSubscription() }
                .onSuccess { sub ->
                    cartao = sub
                    semConexao = false
                    when {
                        sub != null && sub.status == "authorized" -> {
                            val user = tentar { Shadow.api.me() }.getOrNull()
                            val assinatura = user?.subscription
                            // Approval waits until the profile shows an active subscription for
                            // the same plan. A failure in me() leaves it unapproved, so polling
                            // goes on.
                            if (assinatura.ativa() && assinatura?.planId == sub.planId) {
                                cartaoAprovado = true
                            }
                            // Se o backend ainda não refletiu, continua acompanhando.
                        }
                        sub == null || sub.status == "cancelled" -> {
                            // Sem assinatura ou cancelada: encerra a espera.
                            esperandoCartao = false
                            erroCartao = "A assinatura no cartão foi cancelada no Mercado Pago."
                        }
                    }
                }
                .onFailure { semConexao = it is IOException }
        }
    }

    fun gerarOutro() {
        // The UI drops the old charge right away, before the new one arrives.
        charge = null
        gerar()
    }

    // ---- Pagamento internacional --------------------------------------------

    var chargeIntl: Charge? by mutableStateOf(null)
        private set
    var gerandoIntl: Boolean by mutableStateOf(false)
        private set
    var erroIntl: String? by mutableStateOf(null)
        private set
    var esperandoIntl: Boolean by mutableStateOf(false)
        private set

    /** Cria a cobrança internacional e entrega a página de pagamento pra UI abrir. */
    fun pagarIntl(abrir: (String) -> Unit) {
        val p = (plano as? Async.Ok)?.data ?: return
        // This blocks while either of the other two payment flows is running.
        if (gerandoIntl || gerando || assinandoCartao) return
        gerandoIntl = true
        erroIntl = null
        viewModelScope.launch {
            try {
                if (p.rank >= 3) Shadow.api.acceptLeakTerms(config.leakTermsVersion)
                val c = Shadow.api.checkout(p.id, "intl")
                // Se o backend não devolver uma cobrança internacional, trata como indisponível.
                if (c.method != "intl") {
                    throw ApiException("validation", "O pagamento com cartão internacional não está disponível agora.")
                }
                chargeIntl = c
                esperandoIntl = true
                semConexao = false
                if (c.status == "pending") {
                    paginaIntl(c)?.let(abrir)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                erroIntl = e.userMessage()
            } finally {
                gerandoIntl = false
            }
        }
    }

    fun voltarDoIntl() {
        esperandoIntl = false
        erroIntl = null
    }

    /**
     * Acompanha a cobrança internacional enquanto estiver pendente. Diferente
     * de [acompanhar], não marca a cobrança como vencida localmente.
     */
    suspend fun acompanharIntl() {
        var atual = chargeIntl ?: return
        while (atual.status == "pending") {
            delay(4_000)
            val id = atual.id
            val resultado = tentar { Shadow.api.charge(id) }
            // Só aplica o resultado se a cobrança ainda for a mesma.
            if (chargeIntl?.id == id) {
                resultado
                    .onSuccess { chargeIntl = it; semConexao = false }
                    .onFailure { semConexao = it is IOException }
            }
            atual = chargeIntl ?: return
        }
        // This runs once the charge is no longer pending or is no longer the same charge.
        if (chargeIntl?.status == "paid") atualizarPerfil()
    }

    /**
     * Acompanha a cobrança enquanto estiver pendente; se ela for paga,
     * atualiza o perfil.
     */
    suspend fun acompanhar() {
        var atual = charge ?: return
        while (atual.status == "pending") {
            delay(3_000)
            val id = atual.id
            val resultado = tentar { Shadow.api.charge(id) }
            // Só aplica o resultado se a cobrança ainda for a mesma.
            if (charge?.id == id) {
                resultado
                    .onSuccess { charge = it; semConexao = false }
                    .onFailure { semConexao = it is IOException }
                // Passados 20 s do vencimento ainda pendente, marca como vencida localmente.
                val c = charge ?: return
                // expiresAt is compared with epoch milliseconds. For example, with expiresAt =
                // 1_000_000, a charge still pending is marked expired only once now passes
                // 1_020_000. The change lives only in the local copy.
                if (c.status == "pending" && System.currentTimeMillis() > c.expiresAt + 20_000) {
                    charge = c.copy(status = "expired")
                }
            }
            atual = charge ?: return
        }
        // Expired, cancelled or replaced charges do not update the profile.
        if (charge?.status == "paid") atualizarPerfil()
    }

    private fun atualizarPerfil() {
        // This stays true after a success, so later payments on this ViewModel do not refresh
        // again.
        if (perfilAtualizado) return
        perfilAtualizado = true
        viewModelScope.launch {
            // Tenta até 4 vezes, com 1,5 s entre as tentativas.
            repeat(4) {
                // A failure waits 1.5 s before the next try, including after the last one. That
                // adds up to 6 s of waiting in total.
                if (tentar { Shadow.api.me() }.isSuccess) return@launch
                delay(1_500)
            }
            perfilAtualizado = false // todas falharam: libera nova tentativa
        }
    }
}

/** Página de pagamento da cobrança internacional (null quando o backend não mandou link). */
internal fun paginaIntl(charge: Charge): String? = charge.checkoutUrl?.takeIf { it.isNotBlank() }
