/*
 * UI tests of the bug report form. Before each test, the user signs in and opens a game's report
 * screen. Files are attached by answering the system picker with file URIs from the activity's
 * cache directory. One test sends a report with a log and a photo while the stub is held, so
 * upload progress becomes visible, then finds the report under the user's own reports. The other
 * test checks that an oversized log is refused.
 */
package com.cydanex.hub.loja

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cydanex.hub.Backend
import com.cydanex.hub.ESPERA
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.entrarComConta
import com.cydanex.hub.regraDoApp
import java.io.File
import java.io.RandomAccessFile
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BugTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    @Before
    fun abrirRelato() {
        entrarComConta()
        regra.aceitarAviso()
        regra.abrirJogoAte("Reportar problema")
        regra.waitUntilAtLeastOneExists(hasText("Anexar log"), ESPERA)
    }

    /** Toca em [rotulo] e responde ao seletor do sistema com [arquivo]. */
    private fun escolher(rotulo: String, arquivo: File) {
        regra.onNodeWithText(rotulo).performScrollTo().performClick()
        val atividade = shadowOf(regra.activity)
        // The click must have started an activity for a result. That request is answered with
        // RESULT_OK and the file's Uri, as a picker would answer it.
        val pedido = atividade.nextStartedActivityForResult
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
    }

    @Test
    fun relatoComLogEFotoSobeComProgressoEApareceEmMeusBugs() {
        // Each line is 17 bytes, so 5,000 lines make an 85,000-byte log, well under the 5 MB limit
        // shown further down.
        val log = File(regra.activity.cacheDir, "jogo.log").apply { writeText("erro: tela preta\n".repeat(5_000)) }
        val foto = File(regra.activity.cacheDir, "print.png").apply {
            // A real 320×200 PNG is compressed into the file, rather than arbitrary bytes.
            outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        escolher("Anexar log", log)
        regra.waitUntilAtLeastOneExists(hasText("jogo.log"), ESPERA)
        escolher("Anexar foto do problema", foto)
        regra.waitUntilAtLeastOneExists(hasText("Foto do problema"), ESPERA)
        regra.onNodeWithText("Título").performTextInput("Tela preta na luta")
        regra.onNodeWithText("O que aconteceu?").performTextInput("Ao entrar na luta a tela fica preta.")
        // Com o substituto preso, o envio fica no ar depois de ler os anexos: o progresso aparece.
        synchronized(Backend.stub) {
            regra.onNodeWithText("Enviar relato").performScrollTo().performClick()
            // "Enviando… 100%" must appear while the stub is still held. The attachments are
            // therefore fully read before the blocked request completes, and releasing the lock
            // lets the send finish.
            regra.waitUntilAtLeastOneExists(hasText("Enviando… 100%"), ESPERA)
        }
        regra.waitUntilAtLeastOneExists(hasText("Relato enviado!"), ESPERA)
        regra.onNodeWithText("Ver meus relatos").performScrollTo().performClick()
        regra.waitUntilAtLeastOneExists(hasText("Tela preta na luta"), ESPERA)
        // The listed report shows markers that both the log and the photo were attached.
        regra.onNodeWithText("Log anexado").assertExists()
        regra.onNodeWithText("Foto anexada").assertExists()
    }

    @Test
    fun anexoGrandeDemaisERecusado() {
        // Um log de texto acima de 64 MB nem o final é lido.
        val enorme = File(regra.activity.cacheDir, "enorme.log").apply { RandomAccessFile(this, "rw").use { it.setLength(65L shl 20) } }
        // 65L shl 20 is 65 × 1,048,576 = 68,157,440 bytes. setLength gives the file that size
        // without writing any content.
        escolher("Anexar log", enorme)
        // The limit message appears and the attach button is still there, so nothing was attached.
        regra.waitUntilAtLeastOneExists(hasText("Arquivo grande demais. O limite é 5 MB."), ESPERA)
        regra.onNodeWithText("Anexar log").assertExists()
        // Removes the 65 MB file from the cache directory.
        enorme.delete()
    }
}
