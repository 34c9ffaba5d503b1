/*
 * UI tests of the review screens on a game page. The Backend rule (order 0) wraps the app rule
 * (order 1), so the stub is set up before the app starts. The first test seeds reviews directly
 * through Shadow.api, then checks paging down to the oldest review and star filtering over the
 * loaded pages. The second test writes, edits and deletes a review through the UI. It confirms
 * each change by reading myReview back from the api, not only from the screen.
 */
package com.cydanex.hub.loja

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.entrarComConta
import com.cydanex.hub.regraDoApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvaliacoesTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    @Test
    fun listaPaginaEFiltraPorEstrelas() {
        // 21 avaliações: a página do substituto tem 20, a mais antiga (4 estrelas) fica na segunda.
        runBlocking {
            // Each round registers a new account, which also signs it in, and posts one review
            // with it. Only i == 0 gets 4 stars, so the stub holds twenty 5-star reviews plus one
            // 4-star review, and the 4-star one is the oldest.
            repeat(21) { i ->
                Shadow.api.register("leitor$i@exemplo.com", "senha-forte-1", "Leitor", "Teste")
                Shadow.api.putReview("neon-ninja", if (i == 0) 4 else 5, "Avaliação $i")
            }
            // Logging out makes the app start without an account, so the list is read anonymously.
            Shadow.api.logout()
        }
        regra.aceitarAviso()
        regra.abrirJogoAte("Ver todas as avaliações")
        // The newest review, number 20, must be on the first page.
        regra.waitUntilAtLeastOneExists(hasText("Avaliação 20"), ESPERA)
        // Scrolling to the end text first lets the second page load, and that page holds review 0.
        regra.rolarAteOTexto("Fim das avaliações")
        regra.rolarAteOTexto("Avaliação 0")
        // Filtro de 4 estrelas: só a da segunda página.
        regra.rolarAteOTexto("Todas")
        // The chip labelled 4 filters the loaded list. Review 0 has 4 stars and stays; review 20
        // has 5 stars and disappears.
        regra.onNodeWithText("4").performScrollTo().performClick()
        regra.onNodeWithText("Avaliação 0").assertExists()
        regra.onNodeWithText("Avaliação 20").assertDoesNotExist()
        // No review has 1 star, so the 1 chip shows the empty message. That message refers only to
        // reviews already loaded.
        regra.onNodeWithText("1").performScrollTo().performClick()
        regra.onNodeWithText("Nenhuma avaliação com 1 estrela nas avaliações carregadas.").assertExists()
    }

    @Test
    fun escreveEditaEApagaAAvaliacao() {
        regra.aceitarAviso()
        // Sem conta, avaliar leva a entrar.
        regra.abrirJogoAte("Avaliar")
        // With no account, the rating action leads to the sign-in prompt. entrarComConta then
        // signs in, and Voltar returns to the game page.
        regra.onNodeWithText("Sua conta guarda seu plano, suas avaliações e seu perfil.").assertExists()
        entrarComConta()
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.rolarAteOTexto("Avaliar")
        regra.onNodeWithText("Avaliar").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Que nota você dá?"), ESPERA)
        // Stars are picked by their content description; 4 is the first rating sent.
        regra.onNodeWithContentDescription("4 estrelas").performClick()
        regra.onNodeWithText("Comentário (opcional)").performTextInput("Roda liso no meu aparelho.")
        regra.onNodeWithText("Enviar avaliação").performScrollTo().performClick()
        regra.waitUntilAtLeastOneExists(hasText("Avaliação enviada. Valeu!"), ESPERA)
        // De volta à página do jogo: editar a nota.
        regra.rolarAteOTexto("Editar sua avaliação")
        regra.onNodeWithText("Editar sua avaliação").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Sua nota"), ESPERA)
        regra.onNodeWithContentDescription("2 estrelas").performClick()
        regra.onNodeWithText("Salvar avaliação").performScrollTo().performClick()
        regra.waitUntilAtLeastOneExists(hasText("Avaliação atualizada."), ESPERA)
        // The backend itself must hold the edited rating of 2.
        assertEquals(2, runBlocking { Shadow.api.game("neon-ninja").myReview?.stars })
        // E apagar, com confirmação.
        regra.rolarAteOTexto("Editar sua avaliação")
        regra.onNodeWithText("Editar sua avaliação").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Apagar avaliação"), ESPERA)
        regra.onNodeWithText("Apagar avaliação").performScrollTo().performClick()
        // Apagar avaliação opens a confirmation, and this Apagar confirms it.
        regra.onNodeWithText("Apagar").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Avaliação apagada."), ESPERA)
        // After deletion the api no longer reports a review from this account.
        assertNull(runBlocking { Shadow.api.game("neon-ninja").myReview })
    }
}
