package com.cydanex.hub

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.User
import kotlinx.coroutines.runBlocking

/** Espera das telas: o substituto responde em threads de verdade, numa máquina dividida. */
const val ESPERA = 20_000L

/** Passa pelo aviso do primeiro uso como o usuário: marca "Li e entendi" e entra. */
fun ComposeTestRule.aceitarAviso() {
    onNodeWithText("Li e entendi o aviso de vazamento.").performClick()
    onNodeWithText("Entrar no Shadow Hub").performClick()
    waitForIdle()
}

/**
 * Cria uma conta no backend substituto e entra com ela pela API do app. Com [planId], a conta paga
 * esse plano: o checkout do app cria a cobrança e o teste (só ele) a marca paga no substituto.
 */
fun entrarComConta(nome: String = "Ana", planId: String? = null): User = runBlocking {
    val email = "${nome.lowercase()}@exemplo.com"
    Shadow.api.register(email, "senha-forte-1", nome, "Teste")
    if (planId != null) {
        Shadow.api.acceptLeakTerms(1)
        Backend.pagar(Shadow.api.checkout(planId).id)
    }
    Shadow.api.me()
}
