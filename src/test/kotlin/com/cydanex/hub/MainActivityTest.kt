/*
 * Drives MainActivity through a Robolectric ActivityController rather than a compose rule that
 * launches it, so tests can recreate the activity and deliver new intents the way the system does.
 * Before each test, the backend rule resets the stub and rebuilds the app. The empty compose rule
 * then attaches to whatever activity abrirApp sets up. The tests cover the first-use notice and
 * the tab bar, deep links that redeem a code, a shared log file, a toast, and the update dialog
 * driven by the backend's config.
 */
package com.cydanex.hub

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import java.io.File
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Order 0 runs before the compose rule at order 1, so the app is rebuilt against a fresh stub
     * before any composition starts.
     */
    @get:Rule(order = 0) val backend = Backend.regra()
    /**
     * regraVazia launches no activity of its own; the compose rule works on the one that abrirApp
     * builds.
     */
    @get:Rule(order = 1) val regra = regraVazia()
    // Como o sistema: MainActivity pelo manifesto; um intent novo chega por onNewIntent (singleTop).
    private lateinit var tela: ActivityController<MainActivity>

    @Before
    fun abrirApp() {
        // setup drives the activity through create, start and resume, so each test begins with a
        // visible screen showing the first-use notice.
        tela = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Hands the intent to the running activity, then waits for idle so whatever dialog or screen
     * it triggers is composed before the next assertion runs.
     */
    private fun abrir(intent: Intent) {
        tela.newIntent(intent)
        regra.waitForIdle()
    }

    @Test
    fun avisoDoPrimeiroUsoUmaVezEAbas() {
        regra.onNodeWithText("Aviso de vazamento").assertExists()
        regra.aceitarAviso()
        regra.waitUntilAtLeastOneExists(hasText("Neon Ninja", substring = true), ESPERA)
        // Nova partida: o aceite ficou guardado e o aviso não volta.
        tela.recreate()
        regra.onNodeWithText("Aviso de vazamento").assertDoesNotExist()
        // A barra de baixo troca de aba.
        regra.onNodeWithContentDescription("Planos").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Shadow LL", substring = true), ESPERA)
        regra.onNodeWithContentDescription("Biblioteca").performClick()
        regra.onNodeWithContentDescription("Loja").performClick()
        regra.waitUntilAtLeastOneExists(hasText("Neon Ninja", substring = true), ESPERA)
    }

    @Test
    fun linkMagicoPedeConfirmacaoERedime() {
        regra.aceitarAviso()
        entrarComConta()
        // Link malformado: nenhuma caixinha.
        abrir(Intent(Intent.ACTION_VIEW, Uri.parse("shadowhub://liberar?g=Pixel Quest&c=x")))
        regra.onNodeWithText("Liberar versão?").assertDoesNotExist()
        // A link with a slug and a code must open the confirmation dialog, and tapping Liberar
        // must dismiss it.
        abrir(Intent(Intent.ACTION_VIEW, Uri.parse("shadowhub://liberar?g=pixel-quest&c=PIXEL-2026")))
        regra.onNodeWithText("Liberar versão?").assertExists()
        regra.onNodeWithText("Liberar").performClick()
        regra.onNodeWithText("Liberar versão?").assertDoesNotExist()
        // O código vale no backend: o download da versão liberada começa.
        val estado = Shadow.installs.state("pixel-quest", "com.cydanex.pixelquest", 210)
        // Waits until the install state leaves NotInstalled, then requires that it is not Failed.
        // A rejected code times out the wait, and a failed download fails the assertion.
        regra.waitUntil(ESPERA) { estado.value !is InstallState.NotInstalled }
        assertNotEquals(InstallState.Failed::class, estado.value::class)
        regra.waitUntilAtLeastOneExists(hasText("Pixel Quest"), ESPERA)
    }

    @Test
    fun logCompartilhadoAbreOEnvioDeBugComOLog() {
        regra.aceitarAviso()
        entrarComConta()
        // The log is written into the activity's cache dir, so the shared stream points at a real
        // file with known contents.
        val log = File(tela.get().cacheDir, "jogo.log").apply { writeText("erro: tela preta\n") }
        // ACTION_SEND with a text/plain type and an EXTRA_STREAM URI mimics another app sharing a
        // log file.
        abrir(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log)))
        regra.waitUntilAtLeastOneExists(hasText("Reportar erro a qual jogo?"), ESPERA)
        // The game name can also appear on the screen behind the dialog, so the matcher is limited
        // to a node inside the dialog.
        regra.onNode(hasText("Neon Ninja") and hasAnyAncestor(isDialog())).performClick()
        regra.waitUntilAtLeastOneExists(hasContentDescription("Remover o log"), ESPERA)
    }

    @Test
    fun toastAparece() {
        regra.aceitarAviso()
        // The toast is raised directly from the test, with no UI action, so this only checks that
        // the screen shows it.
        Shadow.toast("Tudo certo por aqui")
        regra.waitUntilAtLeastOneExists(hasText("Tudo certo por aqui"), ESPERA)
    }

    @Test
    fun dialogoDeAtualizacaoMostraAVersaoNovaDoBackend() {
        regra.aceitarAviso()
        // O /config do backend anuncia a 0.1.19; a nova partida do app confere e baixa.
        Backend.reiniciar(hub = true)
        tela.recreate()
        regra.waitUntilAtLeastOneExists(hasText("Atualização pronta"), ESPERA)
        // Matched by substring because the version number is part of a longer text.
        regra.onNodeWithText("0.1.19", substring = true).assertExists()
    }
}
