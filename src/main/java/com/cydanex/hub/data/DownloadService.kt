package com.cydanex.hub.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.cydanex.hub.core.api.InstallState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fica em primeiro plano enquanto houver download ou instalação em andamento, com a notificação
 * avisando o andamento.
 *
 * Ele NÃO faz o trabalho sozinho: só mantém o processo vivo. A instalação roda no
 * InstallManagerImpl. Para sozinho assim que a fila esvazia, e não é sticky.
 */
class DownloadService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Notifications are updated on
     * the main thread.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // startId do pedido mais recente, usado ao encerrar com stopSelf(startId).
    private var ultimoPedido = 0
    private var laco: Job? = null

    override fun onCreate() {
        super.onCreate()
        // O canal do aviso precisa existir antes do primeiro startForeground.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("shadow_downloads", "Downloads", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Keeps the newest startId so the loop's final stopSelf doesn't stop a start that came in
        // later.
        ultimoPedido = startId
        try {
            val ativos = InstallManagerImpl.instancia?.ativos().orEmpty()
            val aviso = notificacao(ativos)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This must run soon after startForegroundService, or the system stops the app. On
                // Q and later it also declares the data-sync type.
                startForeground(ID_AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(ID_AVISO, aviso)
            }
        } catch (e: Exception) {
            // Não conseguiu subir em primeiro plano: encerra.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Uma instância só: se já está acompanhando, não sobe um segundo laço.
        if (laco?.isActive != true) laco = escopo.launch { acompanhar() }
        return START_NOT_STICKY
    }

    /**
     * Laço de acompanhamento: atualiza o aviso a cada [TICK] e encerra o serviço depois de duas
     * checagens seguidas com a fila vazia.
     */
    private suspend fun acompanhar() {
        var vazias = 0
        val notifs = getSystemService(NotificationManager::class.java)

        while (true) {
            val ativos = InstallManagerImpl.instancia?.ativos().orEmpty()
            if (ativos.isEmpty()) {
                // até 2 checagens antes de encerrar: evita um corte quando um item acaba e o
                // próximo ainda não entrou na fila.
                vazias++
                if (vazias >= 2) break
            } else {
                vazias = 0
                try { notifs?.notify(ID_AVISO, notificacao(ativos)) }
                catch (_: Throwable) { /* aviso transitório: o próximo tick redesenha */ }
            }
            // With a 700 ms TICK, the service stops about one tick after the first empty check.
            delay(TICK)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf with the newest startId only stops the service if no newer start arrived
        // meanwhile, so a late iniciar call keeps it running.
        stopSelf(ultimoPedido)
    }

    /**
     * Chamado quando o tempo limite do serviço em primeiro plano se esgota: pausa tudo e encerra.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        InstallManagerImpl.instancia?.pausarTudo()
        laco?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the scope also ends the tracking loop if the service is destroyed first.
        escopo.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Conteúdo do aviso, derivado da fila (`ativos()`): título pela quantidade de itens, texto e
     * barra pela soma dos itens que estão baixando.
     */
    private fun notificacao(ativos: List<Ativo>): Notification {
        val builder = Notification.Builder(this, "shadow_downloads")
            .setSmallIcon(R.drawable.ic_shadow_baixar)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(InstallManagerImpl.abrirApp(this))

        // Mostra o aviso de imediato, sem o atraso padrão do Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        // Soma só os itens que estão baixando
        val baixando = ativos.mapNotNull { it.estado as? InstallState.Downloading }
        // Only items in Downloading count. Items in other states change the title but not the
        // bytes or the bar.
        val bytes = baixando.sumOf { it.bytes }
        val total = baixando.sumOf { it.total }
        val bps = baixando.sumOf { it.bytesPerSec }

        val titulo = when {
            ativos.isEmpty() -> "Shadow Hub"
            ativos.size == 1 -> ativos[0].titulo.ifBlank { "Baixando jogo" }
            else -> "Baixando ${ativos.size} jogos"
        }
        val texto = when {
            ativos.isEmpty() -> "Preparando o download…"
            // nenhum item baixando: conferindo o arquivo
            baixando.isEmpty() -> "Conferindo o arquivo…"
            // The total > 0 check keeps the division in the progress bar safe. When no total is
            // known, the text falls back to a generic message.
            total > 0                                 -> {
                val s = StringBuilder("${megas(bytes)} de ${megas(total)} MB")
                if (bps > 0) s.append(" · ${megas(bps)} MB/s")
                s.toString()
            }
            else                                      -> "Baixando…"
        }
        builder.setContentTitle(titulo).setContentText(texto)

        if (baixando.isNotEmpty() && total > 0) {
            // Progress in thousandths. For example, 300 MB of 1200 MB gives 250. coerceIn caps the
            // bar at 1000 if the byte count passes the total.
            builder.setProgress(1000, ((bytes.toDouble() / total) * 1000).toInt().coerceIn(0, 1000), false)
        } else {
            builder.setProgress(0, 0, true) // indeterminado
        }
        return builder.build()
    }

    /**
     * Divides by 1024 × 1024, so 5_242_880 bytes shows as "5,0" because pt-BR uses a comma for
     * decimals.
     */
    private fun megas(bytes: Long) =
        String.format(LOCALIDADE, "%.1f", bytes / 1_048_576.0)

    companion object {
        private const val ID_AVISO = 10001  // id fixo do aviso do serviço em primeiro plano
        // intervalo entre as checagens da fila, em ms
        private const val TICK = 700L


        private val LOCALIDADE = Locale("pt", "BR")

        /**
         * Sobe o serviço em primeiro plano.
         * Se já estiver rodando, o Android só repassa a intenção — não duplica nada.
         */
        fun iniciar(context: Context) {
            try {
                context.startForegroundService(Intent(context, DownloadService::class.java))
            } catch (_: Exception) {
                // Se o Android recusar subir o serviço, a falha é ignorada.
            }
        }
    }
}
