package com.cydanex.hub.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Recebe o status das sessões do instalador e o repassa ao [InstallManagerImpl].
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACAO_STATUS) return

        // A missing status counts as failure, never as success.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val gameId = intent.getStringExtra(EXTRA_JOGO)
        // The typed getParcelableExtra only exists from API 33. The untyped one is deprecated
        // there.
        val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }

        val impl = InstallManagerImpl.instancia
        // A sessão do próprio hub vai ao HubUpdater.
        val hub = HubUpdater.instancia.takeIf { gameId == HubUpdater.ID }
        // With no active manager or no game id, only a pending user confirmation is handled. Other
        // statuses are dropped.
        if (hub != null) {
            hub.aoStatus(sessionId, status, message, confirmIntent)
        } else if (impl != null && gameId != null) {
            impl.aoStatus(gameId, sessionId, status, message, confirmIntent)
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmIntent != null) {
            // Sem gerenciador ativo: abre direto a tela de confirmação do sistema.
            runCatching { context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    companion object {
        /** Ação da intenção de status enviada pelo instalador. */
        const val ACAO_STATUS = "com.cydanex.hub.data.INSTALL_STATUS"

        /** Id do jogo levado na intenção de status. */
        const val EXTRA_JOGO = "com.cydanex.hub.data.GAME_ID"
    }
}
