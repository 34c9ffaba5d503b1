/*
 * Checks sign-up in demo mode. The backend rule runs with demo = true, so the app starts with an
 * empty API address and no stub behind it. A sign-up made through the screens must still leave the
 * new user in the session.
 */
package com.cydanex.hub.conta

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.regraDoApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Modo demonstração (J18): com o backend em branco, o cadastro pelo app entra na conta do DemoApi. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CadastroDemoTest {
    @get:Rule(order = 0) val backend = Backend.regra(demo = true)
    @get:Rule(order = 1) val regra = regraDoApp()

    /**
     * Requires a click action so that a plain label with the same words is not chosen. It scrolls
     * first because the target may be below the visible area.
     */
    private fun tocar(texto: String) = regra.onNode(hasText(texto) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun cadastroEntraNaConta() {
        regra.aceitarAviso()
        tocar("Entrar")
        tocar("Ainda não tem conta? Criar conta")
        // Each pair is a field label and a value. Pairing the label with hasSetTextAction means
        // only the editable field receives the input.
        listOf("Nome" to "Zuleica", "Sobrenome" to "Teste", "E-mail" to "zu@exemplo.com",
            "Senha (8 ou mais caracteres)" to "segredo123", "Confirmar senha" to "segredo123").forEach { (rotulo, valor) ->
            regra.onNode(hasSetTextAction() and hasText(rotulo)).performScrollTo().performTextInput(valor)
        }
        tocar("Criar conta")
        // Volta à loja com o usuário no topo.
        regra.waitUntilAtLeastOneExists(hasText("Z"), ESPERA)
        // Reading the email from the session shows that the demo sign-up actually signed in, not
        // merely closed the form.
        assertEquals("zu@exemplo.com", Shadow.session.user.value?.email)
    }
}
