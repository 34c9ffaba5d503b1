/*
 * UI tests of the store and library tabs. lista targets the vertically scrolling node, and tests
 * scroll it to find games, the search field, filtered results and the empty-search message. The
 * library tests start a download with the stub held, so pause and resume are seen at 0%. They also
 * register a package with the shadow PackageManager, which makes the library show an installed
 * entry with Abrir.
 */
package com.cydanex.hub.loja

import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.regraDoApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LojaTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    /**
     * Requiring both a scroll-to-node action and a vertical axis range leaves out horizontally
     * scrolling rows.
     */
    private val vertical = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * A getter, so each use builds a new interaction on the current tree.
     */
    private val lista get() = regra.onNode(vertical)

    @Test
    fun lojaListaOsJogosComDestaqueEAbreAPagina() {
        regra.aceitarAviso()
        regra.waitUntilAtLeastOneExists(hasText("Em destaque"), ESPERA)
        // The featured card exposes a Ver jogo button.
        regra.onNodeWithText("Ver jogo").assertExists()
        // Com o Neon Ninja fixado na vitrine, o lançamento destacado fica em "Em breve".
        lista.performScrollToNode(hasText("Cidade Vazia"))
        // performScrollToNode fails if no node matches, so each scroll asserts that the title is
        // in the list.
        lista.performScrollToNode(hasText("Pixel Quest"))
        lista.performScrollToNode(hasText("Rally Sombra"))
        regra.onNodeWithText("Rally Sombra").performClick()
        // O subtítulo só aparece na página do jogo (a vitrine mostra o Neon Ninja).
        regra.waitUntilAtLeastOneExists(hasText("Corrida off-road"), ESPERA)
    }

    @Test
    fun buscaEstreitaAListaETermoDesconhecidoMostraVazio() {
        regra.aceitarAviso()
        regra.waitUntilAtLeastOneExists(hasText("Em destaque"), ESPERA)
        // The search field is inside the list, so it is scrolled into view before typing.
        lista.performScrollToNode(hasSetTextAction())
        regra.onNode(hasSetTextAction()).performTextInput("rally")
        // After filtering by "rally", another game must be unreachable. The next step relies on
        // performScrollToNode throwing AssertionError when nothing matches.
        lista.performScrollToNode(hasText("Rally Sombra"))
        // Rolar a lista inteira não acha o jogo que a busca tirou.
        assertThrows(AssertionError::class.java) { lista.performScrollToNode(hasText("Pixel Quest")) }
        lista.performScrollToNode(hasSetTextAction())
        // performTextReplacement replaces "rally" rather than appending to it, and "zzz" matches
        // no game.
        regra.onNode(hasSetTextAction()).performTextReplacement("zzz")
        lista.performScrollToNode(hasText("Nenhum jogo encontrado."))
    }

    @Test
    fun bibliotecaPausaEContinuaODownload() {
        regra.aceitarAviso()
        val game = runBlocking { Shadow.api.game("neon-ninja") }
        regra.onNodeWithContentDescription("Biblioteca").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Sua biblioteca está vazia"), ESPERA)
        // Com o substituto preso, o download não recebe nenhum byte.
        synchronized(Backend.stub) {
            // The install is started from code, and the library shows it.
            Shadow.installs.install(game, game.releases.first { it.id == "neon-1.0.4" })
            regra.onNodeWithContentDescription("Pausar o download").performClick()
            // Pause and resume show up at once, both at 0%, because no bytes arrive while the stub
            // is held.
            regra.onNodeWithText("Pausado em 0%").assertExists()
            regra.onNodeWithContentDescription("Continuar o download").performClick()
            regra.onNodeWithText("Baixando 0%").assertExists()
            regra.onNodeWithContentDescription("Pausar o download").assertExists()
        }
        // Cancels after the lock is released, so no download keeps running past the test.
        Shadow.installs.cancel(game.id)
    }

    @Test
    fun bibliotecaVaziaEDepoisComJogoInstaladoEAbrir() {
        regra.aceitarAviso()
        regra.onNodeWithContentDescription("Biblioteca").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Sua biblioteca está vazia"), ESPERA)
        // O jogo chega ao aparelho pelo gerenciador de pacotes; a volta à aba lê o estado de novo.
        shadowOf(regra.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.cydanex.neonninja"
            versionName = "1.2"
            longVersionCode = 52
        })
        // The PackageInfo registered above has versionName 1.2 and versionCode 52. Switching to
        // Loja and back shows it in the library.
        regra.onNodeWithContentDescription("Loja").performClick()
        regra.onNodeWithContentDescription("Biblioteca").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Abrir"), ESPERA)
        regra.onNodeWithText("Neon Ninja").assertExists()
        // The entry shows the versionName from the package manager, 1.2, not the release's 1.0.4.
        regra.onNodeWithText("Instalado · v1.2").assertExists()
        regra.onNodeWithText("Sua biblioteca está vazia").assertDoesNotExist()
    }
}
