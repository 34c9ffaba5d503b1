/*
 * Tests the profile tab against the backend stub. It covers the user's own profile with their
 * reviews, another user's profile opened from a review, and the edit form with validation, accent
 * colour and a photo picked through the system chooser. Accounts and reviews are created through
 * Shadow.api on the test thread, so they exist before the UI looks for them. espera polls for
 * text, since every screen fills in after backend calls.
 */
package com.cydanex.hub.conta

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.regraDoApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfilTest {
    /**
     * Resetting the stub first means each test starts with no accounts or reviews.
     */
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val rule = regraDoApp()

    /**
     * Matches a node by the label of its click action rather than by its visible text. This works
     * for controls that show only an icon or a colour.
     */
    private fun clique(rotulo: String) =
        SemanticsMatcher(rotulo) { it.config.getOrNull(SemanticsActions.OnClick)?.label == rotulo }

    /**
     * Finds the vertical scrolling list by requiring both scroll-to-node support and a vertical
     * scroll range, which rules out horizontal rows.
     */
    private val lista = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun espera(texto: String) =
        rule.waitUntil(ESPERA) { rule.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

    /** Passa o aviso do primeiro uso, entra como Ana e abre a aba Perfil. */
    private fun abrirPerfil() {
        // The account is created before the notice is passed. Afterwards the profile is expected
        // to show its full name, which means register leaves the app signed in.
        runBlocking { Shadow.api.register("ana@exemplo.com", "segredo1", "Ana", "Silva") }
        rule.onNodeWithText("Li e entendi o aviso de vazamento.").performClick()
        rule.onNodeWithText("Entrar no Shadow Hub").performClick()
        rule.onNodeWithText("Perfil").performClick()
        espera("Ana Silva")
    }

    @Test
    fun perfilProprioMostraNomeEAvaliacoes() {
        abrirPerfil()
        // The review is posted through the API, so the profile tab that is already open does not
        // show it yet.
        runBlocking { Shadow.api.putReview("neon-ninja", 5, "Corre liso no meu celular") }
        // As avaliações recarregam ao voltar para a aba.
        rule.onNodeWithText("Loja").performClick()
        rule.onNodeWithText("Perfil").performClick()
        espera("Corre liso no meu celular")
        espera("Neon Ninja")
    }

    @Test
    fun perfilDeOutroAbrePeloAutorDaAvaliacao() {
        // The second account registers, posts a review and logs out before the main account is
        // created. As a result, the review belongs to another author and the session ends up
        // holding only the main account.
        runBlocking {
            Shadow.api.register("bia@exemplo.com", "segredo1", "Bia", "Souza")
            Shadow.api.putReview("neon-ninja", 4, "Bom demais")
            Shadow.api.logout()
        }
        abrirPerfil()
        rule.onNodeWithText("Loja").performClick()
        espera("Neon Ninja")
        // The game name can appear more than once in the store, so the first match is scrolled
        // into view and opened.
        rule.onAllNodesWithText("Neon Ninja").onFirst().performScrollTo().performClick()
        // A avaliação fica mais abaixo na lista (preguiçosa) da página do jogo.
        rule.waitUntil(ESPERA) {
            // performScrollToNode throws while the review has not yet loaded into the lazy list.
            // runCatching turns each failure into another poll, until ESPERA runs out.
            runCatching { rule.onNode(lista).performScrollToNode(hasText("Bom demais")) }.isSuccess
        }
        // The link to the author is found by the label of its click action.
        rule.onNode(clique("Ver o perfil")).performClick()
        espera("Bia Souza")
        rule.onNodeWithText("@bia_souza").assertExists()
        // Perfil aberto por cima: tem voltar e não tem edição.
        rule.onNodeWithContentDescription("Voltar").assertExists()
        // The edit button's absence is checked as an empty node list, which does not fail when
        // nothing matches.
        assertTrue(rule.onAllNodes(hasText("Editar perfil")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun editarPerfilSalvaOQueMudouEAFoto() {
        abrirPerfil()
        rule.onNodeWithText("Editar perfil").performScrollTo().performClick()
        espera("Nome de usuário")
        // Usuário fora da regra: o campo mostra o erro.
        rule.onNodeWithText("Nome de usuário").performTextReplacement("ab")
        rule.onNodeWithText("Use de 3 a 20 caracteres.").assertExists()
        rule.onNodeWithText("Nome de usuário").performTextReplacement("ana_silva")
        rule.onNodeWithText("Nome").performTextReplacement("Beatriz")
        rule.onNodeWithText("Bio").performTextReplacement("Jogo de tudo")
        // The accent is picked by its click label, and the stub must later hold the matching hex
        // value.
        rule.onNode(clique("Verde")).performScrollTo().performClick()

        // Foto escolhida no seletor do sistema (a resposta vem pelo Robolectric).
        val app = rule.activity.application
        val png = File(app.cacheDir, "escolhida.png")
        // A 600 by 600 solid-colour PNG is written to the cache so that the picker result can
        // point to a real file.
        Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .also { b -> png.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.onNodeWithContentDescription("Trocar foto").performScrollTo().performClick()
        // Tapping Trocar foto starts an activity for a result. Robolectric records the request,
        // and receiveResult answers it with the file's URI as if the user had picked it.
        val pedido = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // A cache file whose name starts with the avatar prefix appears once the app has handled
        // the pick, so saving waits for it.
        rule.waitUntil(ESPERA) { app.cacheDir.list()!!.any { it.startsWith(TipoFoto.AVATAR.prefixo) } }
        rule.waitForIdle()

        rule.onNodeWithText("Salvar").performClick()
        // O editor fecha e o perfil mostra os valores novos.
        rule.waitUntil(ESPERA) { rule.onAllNodes(hasText("Nome de usuário")).fetchSemanticsNodes().isEmpty() }
        espera("Beatriz Silva")
        espera("Jogo de tudo")
        // The avatar URL only arrives after the save, so it is awaited rather than read right
        // away.
        rule.waitUntil(ESPERA) { Shadow.session.user.value?.avatarUrl != null }
        // single() also asserts that the stub holds exactly one account.
        val conta = Backend.stub.contas.single()
        assertEquals("Beatriz" to "#43E08A", conta.firstName to conta.accent)
        // O avatar do perfil é a imagem da URL nova (sem foto seria só a inicial).
        assertEquals("${Backend.stub.base}/media/${Backend.stub.midia.keys.single()}", Shadow.session.user.value!!.avatarUrl)
        // The profile picture is found through its content description, which is the user's full
        // name.
        rule.onNodeWithContentDescription("Beatriz Silva").assertExists()
    }
}
