/*
 * Walks through account flows in the UI against the backend stub: sign up, sign out, sign in,
 * change password, accept the leak notice and open a settings link. Every test starts past the
 * first-use notice, because preparar runs after both rules. The helpers wait for a node before
 * acting, since screens fill in only after backend calls resume on the main thread. After the UI
 * steps, the assertions read Shadow.session or the stub to check what was stored.
 */
package com.cydanex.hub.conta

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.regraDoApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Conta pelo app (J10, J14, J16): cadastro, entrar, sair, trocar senha, o aviso de vazamento e os links dos Ajustes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContaAcessoTest {
    /**
     * Order 0 resets the stub and rebuilds the app before the compose rule at order 1 opens
     * MainActivity.
     */
    @get:Rule(order = 0)
    val backend = Backend.regra()

    @get:Rule(order = 1)
    val rule = regraDoApp()

    @Before
    fun preparar() {
        // Runs after both rules, so the activity is already showing the notice.
        rule.aceitarAviso()
    }

    /**
     * Polls until at least one node matches and fails after ESPERA milliseconds. Unlike
     * assertExists, it tolerates screens that arrive late.
     */
    private fun esperar(m: SemanticsMatcher) =
        rule.waitUntil(ESPERA) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** Espera pelo estado do app; o waitForIdle deixa a thread principal andar a cada volta. */
    private fun esperarQue(condicao: () -> Boolean) =
        rule.waitUntil(ESPERA) { rule.waitForIdle(); condicao() }

    /** [rolar] = false fora de listas roláveis (abas, rodapé fixo). */
    private fun tocar(texto: String, rolar: Boolean = true) {
        // The click-action requirement skips nodes that carry the same text but cannot be tapped.
        val m = hasText(texto) and hasClickAction()
        esperar(m)
        (if (rolar) rule.onNode(m).performScrollTo() else rule.onNode(m)).performClick()
    }

    private fun tocarIcone(desc: String) {
        val m = hasContentDescription(desc) and hasClickAction()
        esperar(m)
        rule.onNode(m).performClick()
    }

    /**
     * Finds the field by its label and its set-text action. performTextInput adds to whatever the
     * field already holds, which is why a retry later clears the field first.
     */
    private fun digitar(rotulo: String, valor: String) {
        val m = hasSetTextAction() and hasText(rotulo)
        esperar(m)
        rule.onNode(m).performScrollTo().performTextInput(valor)
    }

    /**
     * Fills in the sign-in form and taps its button, so the caller must already be on the sign-in
     * screen.
     */
    private fun entrar(email: String, senha: String) {
        digitar("E-mail", email)
        digitar("Senha", senha)
        tocar("Entrar")
    }

    /** Da loja: Entrar → Criar conta → cadastro; volta para a loja com o usuário no topo. */
    private fun cadastrar(email: String, senha: String) {
        tocar("Entrar")
        tocar("Ainda não tem conta? Criar conta")
        digitar("Nome", "Zuleica")
        digitar("Sobrenome", "Teste")
        digitar("E-mail", email)
        digitar("Senha (8 ou mais caracteres)", senha)
        digitar("Confirmar senha", senha)
        tocar("Criar conta")
        // Waits for the first letter of the first name typed above, which the store shows once the
        // user is signed in.
        esperar(hasText("Z"))
    }

    private fun abrirAjustes() {
        // Perfil sits in the fixed bottom bar, so it is tapped without scrolling. Ajustes is an
        // icon, found by its content description.
        tocar("Perfil", rolar = false)
        tocarIcone("Ajustes")
    }

    /** Dos Ajustes: Sair da conta → Sair. */
    private fun sair() {
        tocar("Sair da conta")
        tocar("Sair")
        // Waits for the session to drop the user, so later steps do not race the sign-out call.
        esperarQue { Shadow.session.user.value == null }
    }

    @Test
    fun cadastroSaidaEEntrada() {
        cadastrar("zu@exemplo.com", "segredo123")
        assertEquals("zu@exemplo.com", Shadow.session.user.value?.email)

        abrirAjustes()
        sair()
        // Signing out must clear the token as well as the user.
        assertNull(Shadow.session.token)
        tocar("Loja", rolar = false)
        // Once signed out, the store offers a clickable Entrar again.
        esperar(hasText("Entrar") and hasClickAction())

        tocar("Entrar")
        entrar("zu@exemplo.com", "segredo123")
        esperar(hasText("Z"))
        assertNotNull(Shadow.session.token)
    }

    @Test
    fun trocarSenhaESenhaErrada() {
        cadastrar("zu@exemplo.com", "segredo123")
        abrirAjustes()
        tocar("Trocar senha")
        digitar("Senha atual", "segredo123")
        digitar("Senha nova", "outra-senha-1")
        digitar("Confirmar senha nova", "outra-senha-1")
        // O botão do diálogo (a linha dos Ajustes tem o mesmo texto).
        rule.onAllNodes(hasText("Trocar senha") and hasClickAction()).onLast().performClick()
        // The dialog counts as closed once its Senha atual field is gone, which marks the change
        // as accepted.
        rule.waitUntil(ESPERA) { rule.onAllNodes(hasText("Senha atual")).fetchSemanticsNodes().isEmpty() }
        sair()

        // A senha antiga não entra mais: a tela mostra a mensagem do servidor.
        tocar("Loja", rolar = false)
        tocar("Entrar")
        entrar("zu@exemplo.com", "segredo123")
        esperar(hasText("E-mail ou senha incorretos."))
        // A failed sign-in must leave the session without a user.
        assertNull(Shadow.session.user.value)

        // The field still holds the old password, so it is cleared before the new one is typed.
        rule.onNode(hasSetTextAction() and hasText("Senha")).performTextClearance()
        digitar("Senha", "outra-senha-1")
        tocar("Entrar")
        esperarQue { Shadow.session.user.value != null }
    }

    @Test
    fun aceitarAvisoDeVazamento() {
        cadastrar("zu@exemplo.com", "segredo123")
        abrirAjustes()
        tocar("Aviso de vazamento")
        // The acceptance checkbox has to be ticked before Aceitar. Both sit in a part of the
        // screen that is not scrolled.
        tocar("Li e aceito: se eu vazar uma versão beta ou alpha, perco a assinatura sem reembolso.", rolar = false)
        tocar("Aceitar", rolar = false)
        // De volta aos Ajustes, com o aceite guardado.
        esperar(hasText("Aviso de vazamento") and hasClickAction())
        // Waits until the local user carries the time of acceptance.
        esperarQue { Shadow.session.user.value?.leakTermsAcceptedAt != null }
        // Guardado no servidor também.
        assertNotNull(runBlocking { Shadow.api.me() }.leakTermsAcceptedAt)
    }

    @Test
    fun linkDosAjustesAbreOEnderecoDaConfig() {
        abrirAjustes()
        tocar("Grupo no Telegram")
        // Tapping the link starts an outside activity. Robolectric records it instead of opening
        // anything, and nextStartedActivity reads it back.
        val aberto = shadowOf(rule.activity.application).nextStartedActivity
        // Comparing pairs checks the action and the URL in one assertion. The expected URL comes
        // from the stub's config, so the test follows whatever the stub serves.
        assertEquals(Intent.ACTION_VIEW to Backend.stub.config.telegramUrl, aberto.action to aberto.dataString)
    }
}
