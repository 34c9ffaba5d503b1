/*
 * UI tests of the game page reached from the store list. They cover sections, release channels and
 * the screenshot gallery, plus three behaviours of Instalar: a normal download, a release unlocked
 * by a code, and an external release that opens a link. abrirJogo accepts the notice, waits for
 * the store and taps the game's title, and ver scrolls the first scrollable list to a text.
 * Install results are read from Shadow.installs.state, so a download counts as started once its
 * state leaves NotInstalled.
 */
package com.cydanex.hub.loja

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.entrarComConta
import com.cydanex.hub.regraDoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JogoTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    /** Passa o aviso e abre a página do jogo tocando nele na loja. */
    private fun abrirJogo(titulo: String) {
        regra.aceitarAviso()
        // Waits for the featured title, which means the store list has loaded.
        regra.waitUntilAtLeastOneExists(hasText("Neon Ninja"), ESPERA)
        ver(titulo)
        // The title can match more than one node, and the last match is tapped.
        regra.onAllNodesWithText(titulo).onLast().performClick()
        // The page is recognized by its banner's content description.
        regra.waitUntilAtLeastOneExists(hasContentDescription("Banner de $titulo"), ESPERA)
    }

    /** Rola a tela (a primeira lista rolável: a da loja ou a da página do jogo) até o texto. */
    private fun ver(texto: String) =
        regra.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(texto, substring = true))

    /**
     * Gives the install StateFlow for the game id, package and versionCode under test.
     */
    private fun estado(gameId: String, pacote: String, versao: Long) = Shadow.installs.state(gameId, pacote, versao)

    @Test
    fun paginaMostraTituloVersoesSecoesEGaleria() {
        abrirJogo("Neon Ninja")
        // ver fails when a text cannot be found, so scrolling to each entry checks the title, the
        // three channels, the release version and the sections. Matching is by substring.
        listOf("Neon Ninja", "Pública", "Beta", "Alpha", "v1.0.4", "Capturas", "Sobre o jogo", "Destaques",
            "Requisitos", "Android 11", "Informações").forEach { ver(it) }
        // O toque numa captura abre a galeria nela; fechar volta à página.
        ver("Capturas")
        // Tapping screenshot 1 of 3 opens the gallery with the counter "1 / 3". After Fechar and
        // an idle wait, the counter must be gone.
        regra.onNodeWithContentDescription("Captura 1 de 3").performClick()
        regra.onNodeWithText("1 / 3").assertExists()
        regra.onNodeWithContentDescription("Fechar").performClick()
        regra.waitForIdle()
        regra.onNodeWithText("1 / 3").assertDoesNotExist()
    }

    @Test
    fun canalAcimaDoRankTrancadoEInstalarBaixa() {
        abrirJogo("Neon Ninja")
        ver("Beta")
        // Each locked channel names the rank that unlocks it and offers no Instalar button.
        regra.onNodeWithText("Beta").performClick()
        regra.onNodeWithText("Bloqueado: a partir do Shadow 3").assertExists()
        regra.onNodeWithText("Alpha").performClick()
        regra.onNodeWithText("Bloqueado: a partir do Shadow 4").assertExists()
        regra.onNodeWithText("Instalar").assertDoesNotExist()
        // O canal público baixa pelo botão.
        regra.onNodeWithText("Pública").performClick()
        regra.onNodeWithText("Instalar").performClick()
        // The public release of this game has versionCode 52.
        val e = estado("neon-ninja", "com.cydanex.neonninja", 52)
        // Once the state leaves NotInstalled, it must not be Failed.
        regra.waitUntil(ESPERA) { e.value !is InstallState.NotInstalled }
        assertNotEquals(InstallState.Failed::class, e.value::class)
    }

    @Test
    fun codigoDeLiberacaoRedimePeloStub() {
        // Signs in before the page is opened.
        entrarComConta()
        abrirJogo("Pixel Quest")
        val e = estado("pixel-quest", "com.cydanex.pixelquest", 210)
        // A versão com liberação só se instala pelo código: o painel não oferece Instalar.
        ver("Tenho um código")
        // The code button is already in view here, and still no Instalar is offered.
        regra.onNodeWithText("Instalar").assertDoesNotExist()
        // Scrolls back to the code button, opens the code field, types the code and submits it.
        fun liberar(codigo: String) {
            ver("Tenho um código")
            regra.onNodeWithText("Tenho um código").performClick()
            regra.onNodeWithText("Código de liberação").performTextInput(codigo)
            regra.onNodeWithText("Liberar").performClick()
        }
        // Código errado: o stub recusa e a falha aparece no painel.
        liberar("ERRADO")
        // The stub's refusal appears in the panel, and Instalar is still absent.
        regra.waitUntilAtLeastOneExists(hasText("Código de liberação inválido."), ESPERA)
        regra.onNodeWithText("Instalar").assertDoesNotExist()
        // Código certo: o download da versão com liberação começa.
        liberar("PIXEL-2026")
        // With the accepted code, the state for versionCode 210 leaves NotInstalled and does not
        // become Failed.
        regra.waitUntil(ESPERA) { e.value !is InstallState.NotInstalled && e.value !is InstallState.Failed }
    }

    @Test
    fun versaoExternaAbreOLinkDoTicket() {
        abrirJogo("Rally Sombra")
        // For this game, Instalar opens a link instead of downloading. The test waits for the
        // started activity and checks that it is ACTION_VIEW on the release's download address.
        ver("Instalar")
        regra.onNodeWithText("Instalar").performClick()
        val app = shadowOf(regra.activity.application)
        regra.waitUntil(ESPERA) { app.peekNextStartedActivity() != null }
        val aberto = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://shadowports.example/baixar/rally-sombra-0.8.1", aberto.action to aberto.dataString)
    }
}
