/*
 * Drives InstallManagerImpl through installs against the stub and observes the StateFlow returned
 * by state(). An install starts DownloadService, verifies the downloaded file against the
 * announced hash and commits a PackageInstaller session. The test then plays the system's part by
 * sending the status PendingIntent that the session commit left behind. esperar polls the clock
 * because download and session creation happen asynchronously. sucesso idles the main looper so
 * InstallReceiver handles the broadcast before the next assertion. The three tests cover a
 * successful install, pause with resume and cancel, and a hash mismatch.
 */
package com.cydanex.hub.data

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cydanex.hub.ESPERA
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.api.ShadowApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.cydanex.hub.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InstalacaoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Re-checks the condition every 20 ms and fails with "tempo esgotado" once ESPERA milliseconds
     * have passed without it holding.
     */
    private fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + ESPERA
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "tempo esgotado" }
            Thread.sleep(20)
        }
    }

    /** O commit da sessão deixa o PendingIntent de status com o id da sessão. */
    private fun retorno(sid: Int) =
        PendingIntent.getBroadcast(app, sid, Intent(app, InstallReceiver::class.java).setAction(InstallReceiver.ACAO_STATUS),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

    /**
     * Fails with a null dereference if no status intent exists for sid. Otherwise it sends
     * STATUS_SUCCESS for that session as the installer would.
     */
    private fun sucesso(sid: Int) {
        retorno(sid)!!.send(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sid)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // Without idling the main looper, the broadcast would still be queued when the caller
        // checks the state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun instalaVersaoGratisDoStub() {
        Backend.reiniciar()
        val im = Shadow.installs as InstallManagerImpl
        val game = runBlocking { Shadow.api.game("neon-ninja") }
        val rel = game.releases.first { it.id == "neon-1.0.4" }
        val estado = im.state(game.id, game.packageName, rel.versionCode)
        val vistos = mutableListOf<InstallState>()
        // An Unconfined collector appends states to vistos as they are emitted. The comparison
        // further down only looks at distinct state classes, so repeated Downloading progress
        // values do not matter.
        CoroutineScope(Dispatchers.Unconfined).launch { estado.collect { vistos += it } }

        im.install(game, rel)
        // The first visible effect of install is a start request for DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Waits until exactly one installer session exists and its status PendingIntent has been
        // registered, which only happens once the session is committed.
        esperar { app.packageManager.packageInstaller.allSessions.singleOrNull()?.let { retorno(it.sessionId) } != null }
        val sessao = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(game.packageName, sessao.appPackageName)
        assertEquals(InstallState.Installing, estado.value)

        // O sistema responde pelo PendingIntent da sessão, preenchendo o status.
        sucesso(sessao.sessionId)

        // Installed carries the release's versionName 1.0.4 and versionCode 52.
        assertEquals(InstallState.Installed("1.0.4", 52, false), estado.value)
        val ordem = vistos.map { it::class }.distinct()
        assertEquals(listOf(InstallState.NotInstalled::class, InstallState.Downloading::class,
            InstallState.Verifying::class, InstallState.Installing::class, InstallState.Installed::class), ordem)
        // Once the install has succeeded, no install is left among the active ones.
        assertTrue(im.ativos().isEmpty())
    }

    @Test
    fun pausaRetomaECancela() {
        Backend.reiniciar()
        val im = Shadow.installs as InstallManagerImpl
        val game = runBlocking { Shadow.api.game("neon-ninja") }
        val estado = im.state(game.id, game.packageName, 52)
        val instalador = app.packageManager.packageInstaller
        // Com o substituto preso, o pedido do download fica no ar: a pausa o interrompe.
        synchronized(Backend.stub) {
            im.install(game, game.releases.first { it.id == "neon-1.0.4" })
            // pause is called while the stub is still held, before any bytes arrive. The state
            // therefore stays Downloading with paused set.
            im.pause(game.id)
        }
        assertTrue((estado.value as InstallState.Downloading).paused)
        // A paused install does not count as active.
        assertTrue(im.ativos().isEmpty())

        // Resuming after the lock is released lets the download finish and reach a committed
        // session.
        im.resume(game.id)
        esperar { instalador.allSessions.singleOrNull()?.let { retorno(it.sessionId) } != null }
        val sessao = instalador.allSessions.single().sessionId
        // Cancelling while the session exists abandons it, so allSessions becomes empty, and the
        // state goes back to NotInstalled.
        im.cancel(game.id)
        assertEquals(InstallState.NotInstalled, estado.value)
        assertTrue(instalador.allSessions.isEmpty())
        // Uma resposta tardia da sessão cancelada não muda o estado.
        sucesso(sessao)
        // The late STATUS_SUCCESS for the abandoned session id is sent after the cancel, and the
        // state must stay NotInstalled.
        assertEquals(InstallState.NotInstalled, estado.value)
    }

    @Test
    fun hashErradoTerminaEmFalha() {
        Backend.reiniciar()
        val api = Shadow.api
        // O servidor anuncia um hash que não é o do arquivo que entrega.
        Shadow.api = object : ShadowApi by api {
            override suspend fun requestDownload(gameId: String, releaseId: String, pass: String?, part: String?) =
                api.requestDownload(gameId, releaseId, pass, part).copy(sha256 = "0".repeat(64))
        }
        val im = Shadow.installs
        // The game is read from the original api; only the download request goes through the
        // wrapper.
        val game = runBlocking { api.game("neon-ninja") }
        val estado = im.state(game.id, game.packageName, 52)

        im.install(game, game.releases.first { it.id == "neon-1.0.4" })
        // The failure message must contain "não confere", and no installer session may be left.
        // This shows the mismatch is caught before anything reaches PackageInstaller.
        esperar { estado.value is InstallState.Failed }
        assertTrue((estado.value as InstallState.Failed).message.contains("não confere"))
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
