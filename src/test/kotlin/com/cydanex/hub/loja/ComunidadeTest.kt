/*
 * UI tests of a game's community wall and its threads. semear has a second account post the given
 * texts through Shadow.api and then signs in the test account, so the wall holds someone else's
 * posts. curtidas reads like totals straight from the backend to confirm what the UI did. The
 * tests cover posting, paging, replying, liking and unliking, deleting one's own post, reporting
 * another's post, and the read-only view once the stub lists the account as silenced.
 */
package com.cydanex.hub.loja

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.entrarComConta
import com.cydanex.hub.regraDoApp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComunidadeTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    /** A Bia escreve [textos] no mural do Neon Ninja; depois a Ana entra. */
    private fun semear(vararg textos: String) = runBlocking {
        // The created posts are returned in the order of textos, so index 0 is the oldest.
        // entrarComConta runs only after all of them exist.
        Shadow.api.register("bia@exemplo.com", "senha-forte-1", "Bia", "Teste")
        textos.map { Shadow.api.postCommunity("neon-ninja", it) }
    }.also { entrarComConta() }

    /** Curtidas da conversa inteira (o recado e as respostas), no backend. */
    private fun curtidas(postId: String) = runBlocking {
        // Adds the likes on the post and on all of its replies. For example, one like on the post
        // and none on the replies gives 1.
        Shadow.api.communityThread(postId).let { t -> (t.replies + t.post).sumOf { it.likes } }
    }

    private fun escrever(texto: String) {
        // The message field is taken to be the only node with a set-text action.
        regra.onNode(hasSetTextAction()).performTextInput(texto)
        regra.onNodeWithContentDescription("Enviar").performClick()
        // Enviada, o campo se esvazia e a mensagem entra na lista.
        regra.waitUntilDoesNotExist(hasText(texto) and hasSetTextAction(), ESPERA)
        regra.onNodeWithText(texto).assertExists()
    }

    @Test
    fun muralPostaPaginaEConversaComCurtida() {
        // 25 recados: a primeira página traz o fixado e 19; os mais antigos vêm ao rolar.
        val recados = semear(*Array(25) { "Recado $it" })
        regra.aceitarAviso()
        regra.abrirJogoAte("Ver a comunidade")
        // The 25 seeded posts plus the pinned one make 26. Writing one more makes 27.
        regra.waitUntilAtLeastOneExists(hasText("26 mensagens"), ESPERA)
        escrever("Oi, galera!")
        regra.waitUntilAtLeastOneExists(hasText("27 mensagens"), ESPERA)
        // The oldest post is beyond the first page, so reaching it requires loading more.
        regra.rolarAteOTexto("Recado 0")
        // A conversa: responder, curtir e tirar a curtida.
        regra.onNodeWithText("Recado 0").performClick()
        // Opening a post with no replies shows the empty-thread text.
        regra.waitUntilAtLeastOneExists(hasText("Nenhuma resposta ainda. Seja o primeiro a responder."), ESPERA)
        escrever("Concordo!")
        regra.waitUntilAtLeastOneExists(hasText("1 resposta"), ESPERA)
        // The first Curtir button is tapped. The backend total is then polled, because the like
        // only counts once the request completes.
        regra.onAllNodesWithContentDescription("Curtir").onFirst().performClick()
        regra.waitUntil(ESPERA) { curtidas(recados[0].id) == 1 }
        // Um toque enquanto a resposta da curtida ainda volta é ignorado (anti-toque-duplo): toca de novo.
        regra.waitUntil(ESPERA) {
            regra.onAllNodesWithContentDescription("Tirar a curtida").run {
                if (fetchSemanticsNodes().isNotEmpty()) onFirst().performClick()
            }
            curtidas(recados[0].id) == 0
        }
        // Once the unlike has landed, no unlike button remains.
        regra.onNodeWithContentDescription("Tirar a curtida").assertDoesNotExist()
    }

    @Test
    fun apagaAPropriaDenunciaOutraESilenciadoSoLe() {
        semear("Recado da Bia")
        // The test account posts directly through the api, and its author is kept so it can be
        // silenced later.
        val ana = runBlocking { Shadow.api.postCommunity("neon-ninja", "Minha mensagem") }.author
        regra.aceitarAviso()
        regra.abrirJogoAte("Ver a comunidade")
        // The other account's post, this one, and the pinned post make 3.
        regra.waitUntilAtLeastOneExists(hasText("3 mensagens"), ESPERA)
        // Every item has its own options button, so the match is narrowed to the one inside the
        // item containing the given text.
        fun menuDe(texto: String) =
            regra.onNode(hasContentDescription("Mais opções") and hasAnyAncestor(hasText(texto))).performClick()
        menuDe("Minha mensagem")
        // The first Apagar is the menu item and the second confirms in the dialog. Denunciar below
        // works the same way.
        regra.onNodeWithText("Apagar").performClick()
        regra.onNodeWithText("Apagar").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Mensagem apagada."), ESPERA)
        regra.onNodeWithText("Minha mensagem").assertDoesNotExist()
        // The count drops from 3 to 2 after the delete.
        regra.onNodeWithText("2 mensagens").assertExists()
        menuDe("Recado da Bia")
        regra.onNodeWithText("Denunciar").performClick()
        regra.onNodeWithText("Denunciar").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Denúncia enviada. Obrigado por avisar."), ESPERA)
        // Silenciada pelo backend, a Ana volta ao mural e só lê.
        synchronized(Backend.stub) { Backend.stub.silenciados += ana.id }
        // The account id was added to Backend.stub.silenciados under the same monitor the tests
        // hold to pause the stub. The wall is then left and reopened.
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.rolarAteOTexto("Ver a comunidade")
        regra.onNodeWithText("Ver a comunidade").performClick()
        regra.waitUntilAtLeastOneExists(hasText("A sua conta está silenciada", substring = true), ESPERA)
        // A silenced account gets no text field at all, only the notice.
        regra.onNode(hasSetTextAction()).assertDoesNotExist()
    }
}
