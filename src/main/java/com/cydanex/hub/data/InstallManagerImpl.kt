package com.cydanex.hub.data

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.SystemClock
import androidx.core.content.pm.PackageInfoCompat
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.api.InstallManager
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Baixa e instala os jogos: uma fila de [Tarefa] gravada nas preferências, um trabalho por jogo
 * (cada um espera o anterior do mesmo jogo), o download com progresso, a conferência do SHA-256 e a
 * sessão do PackageInstaller, cujo status volta pelo [InstallReceiver].
 */
class InstallManagerImpl(private val app: Application, clienteBase: OkHttpClient?) : InstallManager {

    private val pm = app.packageManager
    private val cliente = clienteDeDownload(clienteBase)
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val entradas = ConcurrentHashMap<String, Entrada>()

    /** Estado e trabalho de um jogo. [tarefa] é não nula enquanto ele está na fila. */
    internal class Entrada(val gameId: String, val packageName: String) {
        val estado = MutableStateFlow<InstallState>(InstallState.NotInstalled)
        var ultima = 0L
        @Volatile var tarefa: Tarefa? = null
        var pass: String? = null
        @Volatile var job: Job? = null
        @Volatile var chamada: Call? = null
        @Volatile var sessaoId = -1
        @Volatile var pausado = false
    }

    init {
        // A fila gravada volta pausada: o processo que baixava já não existe.
        runCatching { shadowJson.decodeFromString<List<Tarefa>>(prefs.getString(CHAVE_FILA, null) ?: "[]") }
            .getOrDefault(emptyList())
            .forEach { t ->
                entradas[t.gameId] = Entrada(t.gameId, t.packageName).apply {
                    tarefa = t
                    pausado = true
                    val bytes = pasta(t.gameId).listFiles()?.sumOf { it.length() } ?: 0L
                    estado.value = InstallState.Downloading(bytes, t.sizeBytes, 0, paused = true)
                }
            }
        instancia = this
    }

    override fun state(gameId: String, packageName: String, latestVersionCode: Long): StateFlow<InstallState> {
        val en = entradas.getOrPut(gameId) { Entrada(gameId, packageName) }
        // 0 (BugScreen, AvaliarScreen) não sabe a versão mais nova: não apaga a conhecida.
        if (latestVersionCode > 0) en.ultima = latestVersionCode
        // Uma falha fica à vista até o próximo refresh.
        if (en.tarefa == null && en.estado.value !is InstallState.Failed) en.estado.value = sondar(en)
        return en.estado
    }

    override fun install(game: Game, release: Release) {
        // Versão externa: só o link, aberto no navegador.
        if (release.external) {
            escopo.launch { abrirVersaoPorLink(game, release, "", this@InstallManagerImpl) }
            return
        }
        enfileirar(game, release, null)
    }

    override fun openData(game: Game, release: Release) {
        escopo.launch { abrirVersaoPorLink(game, release, "data", this@InstallManagerImpl) }
    }

    /** O código vai como `pass` do ticket; sem [releaseId], vale a versão mais nova do jogo. */
    override fun redeem(gameId: String, code: String, releaseId: String?) {
        escopo.launch {
            val game = try {
                Shadow.api.game(gameId)
            } catch (e: Exception) {
                Shadow.toast(mensagem(e))
                return@launch
            }
            // Sem versão dada (link mágico), o código vale para a versão liberada por código mais nova.
            val release = game.releases.find { it.id == releaseId }
                ?: game.releases.filter { it.gate }.maxByOrNull { it.versionCode } ?: return@launch
            enfileirar(game, release, code)
        }
    }

    private fun enfileirar(game: Game, release: Release, pass: String?) {
        val en = entradas.getOrPut(game.id) { Entrada(game.id, game.packageName) }
        val tarefa = Tarefa(game.id, game.title, release.id, game.packageName,
            release.versionName, release.versionCode, release.sizeBytes)
        synchronized(this) {
            // Um jogo já na fila não entra de novo.
            if (en.tarefa != null) return
            en.tarefa = tarefa
            en.pass = pass
            en.pausado = false
            salvarFila()
        }
        en.estado.value = InstallState.Downloading(0, tarefa.sizeBytes, 0)
        iniciar(en, tarefa)
    }

    private fun iniciar(en: Entrada, tarefa: Tarefa) {
        val anterior = en.job
        // LAZY: o trabalho só roda depois de ser o atual da entrada (conferido em executar).
        val job = escopo.launch(start = CoroutineStart.LAZY) {
            iniciarInstalacao(anterior, this@InstallManagerImpl, en, tarefa)
        }
        en.job = job
        job.start()
        DownloadService.iniciar(app)
    }

    /** Um trabalho da fila: ticket, download, conferência e sessão do instalador. */
    internal suspend fun executar(en: Entrada, tarefa: Tarefa, job: Job) {
        // Um trabalho substituído (pausa, cancelamento) não roda mais.
        if (en.job !== job || en.tarefa == null) return
        try {
            val ticket = Shadow.api.requestDownload(tarefa.gameId, tarefa.releaseId, en.pass)
            val t = tarefa.copy(sizeBytes = ticket.sizeBytes, sha256 = ticket.sha256)
            synchronized(this) { if (en.tarefa != null) { en.tarefa = t; salvarFila() } }

            if (ticket.url.startsWith("demo://")) {
                // Demonstração: o ticket não aponta para arquivo nenhum; o download é simulado.
                val total = t.sizeBytes.coerceAtLeast(1)
                for (i in 1..10) {
                    delay(200)
                    en.estado.value = InstallState.Downloading(total * i / 10, total, total / 2)
                }
                Shadow.toast("Modo demonstração: o jogo não é instalado de verdade.")
                terminar(en, sondar(en))
                return
            }

            // O APK do ticket e, num split APK, cada parte que não é de dados.
            val urls = listOf(ticket.url) + ticket.parts.filter { it.kind != "data" && it.url.isNotBlank() }.map { it.url }
            val pasta = pasta(t.gameId).apply { mkdirs() }
            val arquivos = urls.indices.map { File(pasta, if (it == 0) "base.apk" else "split_$it.apk") }
            var antes = 0L
            urls.forEachIndexed { i, url ->
                // Uma parte já completa (de antes de uma pausa) não é baixada de novo.
                if (!arquivos[i].isFile) {
                    val t0 = SystemClock.elapsedRealtime()
                    var b0 = -1L
                    val entregue = baixarArquivo(cliente, url, arquivos[i], { en.chamada = it }) { baixado, esperado ->
                        if (b0 < 0) b0 = baixado
                        val ms = SystemClock.elapsedRealtime() - t0
                        // Depois da pausa, o estado pausado não é sobrescrito.
                        if (job.isActive) en.estado.value = InstallState.Downloading(
                            antes + baixado, maxOf(t.sizeBytes, antes + esperado),
                            if (ms > 0) (baixado - b0) * 1000 / ms else 0)
                    }
                    if (!entregue) throw HubUpdater.Falha("O servidor não entregou o arquivo do jogo. Tente de novo.")
                }
                antes += arquivos[i].length()
            }

            en.estado.value = InstallState.Verifying
            if (t.sha256 != null && !sha256(arquivos[0]).equals(t.sha256, ignoreCase = true)) {
                throw HubUpdater.Falha("O arquivo baixado não é o que foi publicado (não confere). Tente de novo.")
            }

            en.estado.value = InstallState.Installing
            commitarSessao(app, t.packageName, arquivos, t.gameId) { en.sessaoId = it }
        } catch (e: Exception) {
            // Pausa e cancelamento também chegam aqui (a chamada cancelada lança IOException):
            // com o trabalho já inativo, o estado fica como eles o deixaram.
            if (job.isActive) terminar(en, InstallState.Failed(mensagem(e)))
        }
    }

    /** Tira o jogo da fila, apaga os arquivos e publica [estado]. */
    private fun terminar(en: Entrada, estado: InstallState) {
        synchronized(this) {
            en.tarefa = null
            en.pass = null
            en.sessaoId = -1
            salvarFila()
        }
        concluirApagar(en.gameId)
        en.estado.value = estado
    }

    /** Retorno do PackageInstaller; respostas de outras sessões são ignoradas. */
    fun aoStatus(gameId: String, sessionId: Int, status: Int, message: String?, confirmIntent: Intent?) {
        val en = entradas[gameId] ?: return
        val t = en.tarefa ?: return
        if (sessionId != en.sessaoId) return
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Abre a confirmação do sistema; a instalação segue em Installing.
                val aberto = confirmIntent != null && runCatching {
                    app.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isSuccess
                if (!aberto) terminar(en, InstallState.Failed("O Android não abriu a confirmação da instalação. Tente de novo."))
            }
            PackageInstaller.STATUS_SUCCESS ->
                terminar(en, InstallState.Installed(t.versionName, t.versionCode, en.ultima > t.versionCode))
            // O usuário recusou a confirmação: volta ao que está no aparelho.
            PackageInstaller.STATUS_FAILURE_ABORTED -> terminar(en, sondar(en))
            else -> terminar(en, InstallState.Failed(
                if (status == PackageInstaller.STATUS_FAILURE_STORAGE) "Falta espaço no aparelho para instalar o jogo."
                else "A instalação falhou." + message?.takeIf { it.isNotBlank() }?.let { " Detalhe: $it" }.orEmpty()))
        }
    }

    override fun pause(gameId: String) {
        val en = entradas[gameId] ?: return
        val atual = en.estado.value as? InstallState.Downloading ?: return
        if (en.tarefa == null || en.pausado) return
        en.pausado = true
        en.job?.cancel()
        // Cancelar a coroutine não interrompe uma leitura bloqueada.
        en.chamada?.cancel()
        en.estado.value = atual.copy(bytesPerSec = 0, paused = true)
    }

    override fun resume(gameId: String) {
        val en = entradas[gameId] ?: return
        val t = en.tarefa ?: return
        if (!en.pausado) return
        en.pausado = false
        // O estado volta a baixando já, antes dos primeiros bytes.
        (en.estado.value as? InstallState.Downloading)?.let { en.estado.value = it.copy(paused = false) }
        iniciar(en, t)
    }

    override fun cancel(gameId: String) {
        val en = entradas[gameId] ?: return
        synchronized(this) {
            if (en.tarefa == null) return
            en.tarefa = null
            en.pass = null
            en.pausado = false
            salvarFila()
        }
        val anterior = en.job
        anterior?.cancel()
        en.chamada?.cancel()
        if (en.sessaoId >= 0) runCatching { pm.packageInstaller.abandonSession(en.sessaoId) }
        en.sessaoId = -1
        en.job = escopo.launch { cancelarAguardando(anterior, gameId) }
        en.estado.value = sondar(en)
    }

    /** Pausa tudo o que está baixando (fim do tempo do serviço em primeiro plano). */
    fun pausarTudo() = entradas.keys.forEach(::pause)

    /** A fila em andamento (sem os pausados), com título e estado. */
    fun ativos(): List<Ativo> = entradas.values.mapNotNull { en ->
        en.tarefa?.takeIf { !en.pausado }?.let { Ativo(it.gameTitle, en.estado.value) }
    }

    override fun open(packageName: String): Boolean {
        val intent = pm.getLaunchIntentForPackage(packageName) ?: return false
        return runCatching { app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }

    override fun uninstall(packageName: String) {
        runCatching {
            app.startActivity(
                Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** Sonda de novo os pacotes dos jogos fora da fila. */
    override fun refresh() {
        entradas.values.forEach { if (it.tarefa == null) it.estado.value = sondar(it) }
    }

    /** Abre [url] no navegador; o retorno é o texto do aviso. */
    fun abrirNoNavegador(url: String): String = if (runCatching {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess) "Abrindo o link no navegador…" else "Nenhum app do aparelho abre este link."

    internal fun apagarArquivos(gameId: String) {
        pasta(gameId).deleteRecursively()
    }

    private fun pasta(gameId: String) = File(app.filesDir, "jogos/$gameId")

    private fun salvarFila() {
        val fila = entradas.values.mapNotNull { it.tarefa }
        prefs.edit().putString(CHAVE_FILA, shadowJson.encodeToString(fila)).apply()
    }

    /** Versão instalada do pacote; atualização só quando a mais nova conhecida passa dela. */
    private fun sondar(en: Entrada): InstallState = runCatching {
        val info = pm.getPackageInfo(en.packageName, 0)
        val vc = PackageInfoCompat.getLongVersionCode(info)
        InstallState.Installed(info.versionName.orEmpty(), vc, en.ultima > vc && en.ultima > 0)
    }.getOrDefault(InstallState.NotInstalled)

    private fun mensagem(e: Exception): String = when (e) {
        is ApiException -> e.message ?: "O servidor recusou o pedido. Tente de novo."
        is HubUpdater.Falha -> e.message.orEmpty()
        is IOException -> "Sem conexão. Confira a internet e toque em Baixar de novo."
        else -> "Não foi possível instalar o jogo. Tente de novo."
    }

    companion object {
        private const val PREFS = "instalacoes"
        private const val CHAVE_FILA = "fila"

        // Última instância criada.
        @Volatile
        var instancia: InstallManagerImpl? = null
            private set

        /** Intenção que abre o Shadow Hub (toque no aviso do download). */
        fun abrirApp(ctx: Context): PendingIntent? =
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
    }
}
