package com.cydanex.hub.data

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.AppUpdater
import com.cydanex.hub.core.api.UpdateState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Autoatualizador do próprio Shadow Hub: consulta a configuração do servidor,
 * baixa o APK publicado, confere o arquivo ([conferir]) e o instala via
 * PackageInstaller.
 */
class HubUpdater(private val app: Application, clienteBase: OkHttpClient?) : AppUpdater {

    private val pm = app.packageManager

    private val cliente = clienteDeDownload(clienteBase)

    /**
     * SupervisorJob keeps one failed job from cancelling the scope for later checks.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var trabalho: Job? = null

    // A chamada em curso é guardada para poder ser cancelada de verdade. Cancelar a
    // coroutine não cancela a leitura bloqueante de um InputStream em IO.
    @Volatile private var chamada: Call? = null

    private val estado = MutableStateFlow<UpdateState>(UpdateState.None)
    override val state: StateFlow<UpdateState> = estado

    private var alvo: Alvo? = null
    private var apk: File? = null
    private var dispensada = false
    private var ultimaConsulta = 0L

    private var sessaoId: Int = -1

    private val prefs: SharedPreferences by lazy {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    init { instancia = this }

    // Só consulta sem trabalho ativo, com o estado vazio e depois do
    // intervalo mínimo desde a última consulta.
    @Synchronized
    override fun check() {
        if (Shadow.demo || dispensada) return
        if (trabalho?.isActive == true) return
        // Only an empty state lets a check start. A shown Ready or Failed banner is not replaced;
        // only retry restarts it.
        if (estado.value != UpdateState.None) return
        val agora = SystemClock.elapsedRealtime()
        // 0 means no check yet. elapsedRealtime ignores wall-clock changes; with 5 min the gap
        // must reach 300000 ms.
        if (ultimaConsulta != 0L && agora - ultimaConsulta < INTERVALO_MINIMO_MS) return
        ultimaConsulta = agora
        trabalho = escopo.launch {
            // Falha ao consultar a configuração é silêncio.
            val cfg = runCatching { Shadow.api.config() }.getOrNull() ?: return@launch

            val url = cfg.appUpdateUrl?.trim().orEmpty()
            if (cfg.latestAppVersionCode > versaoAtual() && enderecoAceito(url)) {
                val novoAlvo = Alvo(
                    versionCode = cfg.latestAppVersionCode.toLong(),
                    versionName = cfg.latestAppVersionName?.trim().orEmpty(),
                    url = url,
                    sha256 = cfg.appUpdateSha256?.trim()?.lowercase()
                        ?.takeIf { Regex("[0-9a-f]{64}").matches(it) },
                )

                // Uma versão já recusada (mesma marca) não é baixada de novo.
                if (prefs.getString(CHAVE_RECUSADA, null) != marca(novoAlvo)) {
                    alvo = novoAlvo
                    baixarEInstalar()
                }
            } else {
                // With no newer version, any cached APK is removed.
                runCatching { File(app.cacheDir, PASTA_CACHE).deleteRecursively() }
            }
        }
    }

    // Retenta o alvo atual quando nada está em andamento.
    @Synchronized
    override fun retry() {
        if (alvo == null || dispensada) return
        if (trabalho?.isActive == true) return
        trabalho = escopo.launch { baixarEInstalar() }
    }

    // Continua dispensado enquanto o app estiver aberto.
    @Synchronized
    override fun dismiss() {
        dispensada = true
        trabalho?.cancel()
        // Cancelling the job alone would not end a blocked network read.
        chamada?.cancel()
        // Abandona a sessão de instalação pendente, se houver.
        if (sessaoId >= 0) runCatching { pm.packageInstaller.abandonSession(sessaoId) }
        // With -1 here, any late status broadcast fails the session check in aoStatus.
        sessaoId = -1
        estado.value = UpdateState.None
    }

    // Só aceita https; http apenas em loopback e no endereço do emulador.
    private fun enderecoAceito(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase().orEmpty()
        if (host.isEmpty()) return false
        return when (uri.scheme?.lowercase()) {
            "https" -> true
            "http" -> host == "127.0.0.1" || host == "localhost" || host == "10.0.2.2"
            else -> false
        }
    }

    private fun marca(a: Alvo): String =
        "${a.versionCode}|${a.sha256.orEmpty()}|${a.url}"

    // Versão ilegível conta como a maior possível: nenhuma atualização é oferecida.
    private fun versaoAtual(): Long = runCatching {
        @Suppress("DEPRECATION")
        val info = pm.getPackageInfo(app.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
    }.getOrElse { Long.MAX_VALUE }

    /**
     * This checks dispensada under the same lock dismiss uses. A download or check that finishes
     * after dismiss therefore cannot bring the banner back.
     */
    private fun publicar(novo: UpdateState) = synchronized(this) {
        if (!dispensada) estado.value = novo
    }

    private fun ehMediaFire(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase().orEmpty()
        // The dot prefix keeps a host that merely ends in the same text from matching.
        return host == MEDIAFIRE || host.endsWith(".$MEDIAFIRE")
    }

    private suspend fun baixarEInstalar() {
        val a = alvo ?: return
        val alvoNome = a.versionName.ifBlank { "nova" }

        try {
            val pasta = File(app.cacheDir, PASTA_CACHE).apply { mkdirs() }
            val arquivo = File(pasta, "ShadowHub-${a.versionCode}.apk")

            // Apaga restos de outras versões e downloads parciais.
            pasta.listFiles()?.forEach { if (it != arquivo) it.delete() }

            // Reaproveita um APK já baixado se ele ainda passa na conferência.
            val baixado = arquivo.isFile && conferir(arquivo, a) == null

            if (!baixado) {
                publicar(UpdateState.Downloading(alvoNome, 0f, 0L, 0L))

                // Na página do MediaFire o link real do arquivo fica no botão de
                // download; os hosts "download*" já entregam o arquivo.
                val alvoDownload = when {
                    !ehMediaFire(a.url) -> a.url
                    // MediaFire hosts starting with "download" serve the file itself, so no page
                    // is scraped.
                    Uri.parse(a.url).host?.lowercase()?.startsWith("download") == true -> a.url
                    else -> linkDoMediaFire(a.url)
                }
                baixar(alvoDownload, arquivo, alvoNome)
                publicar(UpdateState.Verifying(alvoNome))

                conferir(arquivo, a)?.let { motivo ->
                    // Marca a versão como recusada para não baixá-la de novo.
                    arquivo.delete()
                    prefs.edit().putString(CHAVE_RECUSADA, marca(a)).apply()
                    throw Falha(motivo)
                }
            }

            apk = arquivo
            instalar(a, arquivo)
        } catch (erro: CancellationException) {
            // This must come before the generic Exception catch. Otherwise a dismiss-driven
            // cancellation would be reported as a failed update.
            throw erro
        } catch (erro: Falha) {
            publicar(UpdateState.Failed(alvoNome, erro.message.orEmpty(), a.url))
        } catch (_: IOException) {
            publicar(UpdateState.Failed(
                alvoNome,
                "Sem conexão para baixar a atualização. Confira a internet e tente de novo.",
                a.url,
            ))
        } catch (_: Exception) {
            publicar(UpdateState.Failed(
                alvoNome, "Não foi possível atualizar agora. Tente de novo.", a.url))
        }
    }

    // Extrai o link real do arquivo do botão de download da página do MediaFire:
    // primeiro o link cifrado em Base64 (data-scrambled-url), depois o href.
    private fun linkDoMediaFire(pagina: String): String {
        val body = cliente.newCall(
            Request.Builder()
                // Cabeçalhos de navegador para a página.
                .url(pagina)
                .header("User-Agent", NAVEGADOR)
                .header("Accept", "text/html,application/xhtml+xml")
                .header("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.8")
                .build(),
        ).let { chamada = it; it.execute() }.use { resposta ->
            if (!resposta.isSuccessful) throw Falha(VERIFICACAO)
            // Lê no máximo LIMITE_PAGINA bytes da página.
            val src = resposta.body?.source() ?: throw Falha(VERIFICACAO)
            src.request(LIMITE_PAGINA)
            // The clone reads what request buffered without consuming the source. When the page is
            // shorter than the limit, request returns false but the whole body is still in the
            // buffer.
            src.buffer.clone().readUtf8()
        }

        // Os atributos do botão são procurados por nome, não por posição.
        val botao = Regex("""(?is)<a\b[^>]*\bid\s*=\s*['"]downloadButton['"][^>]*>""")
            .find(body)?.value ?: throw Falha(VERIFICACAO)
        val cifrado = Regex("""(?is)\bdata-scrambled-url\s*=\s*['"]([^'"]+)['"]""")
            .find(botao)?.groupValues?.get(1)
        // O href serve de reserva quando o link cifrado falta ou não decodifica.
        val visivel = Regex("""(?is)\bhref\s*=\s*['"]([^'"]+)['"]""")
            .find(botao)?.groupValues?.get(1)

        val link = cifrado
            ?.let { runCatching { String(Base64.decode(it, Base64.DEFAULT)) }.getOrNull() }
            ?: visivel?.replace("&amp;", "&")?.replace("&#38;", "&")
            ?: throw Falha(VERIFICACAO)

        // Whatever the page yields must be https on MediaFire. Anything else is treated as the
        // verification page.
        if (!link.startsWith("https://") || !ehMediaFire(link)) {
            throw Falha(VERIFICACAO)
        }
        return link
    }

    private suspend fun baixar(url: String, arquivo: File, alvoNome: String) {
        val entregue = baixarArquivo(cliente, url, arquivo, { chamada = it }) { baixado, esperado ->
            // contentLength is -1 when unknown. The cap is then enforced while reading, and the
            // space check falls back to 0.
            if (esperado > TAMANHO_MAXIMO || baixado > TAMANHO_MAXIMO) throw Falha(
                "O arquivo da atualização é grande demais para ser o Shadow Hub.")

            // Espaço livre no cacheDir, onde o APK é baixado: o dobro do tamanho
            // do APK mais uma margem fixa.
            if (baixado == 0L && app.cacheDir.usableSpace <
                maxOf(esperado, 0L) * 2 + ESPACO_MINIMO
            ) throw Falha("Falta espaço no aparelho para baixar a atualização.")

            // Progress stays 0 when the size is unknown. The coerce keeps a
            // larger-than-announced body at 1.
            val progresso = if (esperado > 0)
                (baixado.toFloat() / esperado).coerceIn(0f, 1f) else 0f
            publicar(UpdateState.Downloading(alvoNome, progresso, baixado, esperado))
        }
        // Uma página HTML no lugar do arquivo é recusada.
        if (!entregue) throw Falha(
            if (ehMediaFire(url)) VERIFICACAO
            else "O link da atualização não entregou o arquivo. Tente de novo mais tarde.")
    }

    /**
     * Confere o arquivo antes do PackageInstaller: SHA-256 (quando publicado),
     * nome do pacote e versão realmente maior que a instalada. Retorna o motivo
     * da recusa, ou null quando o arquivo serve.
     */
    private fun conferir(arquivo: File, a: Alvo): String? {
        a.sha256?.let { sha ->
            // Lower-case hex matches the value lowercased above.
            if (sha256(arquivo) != sha) return "O arquivo baixado não é o que foi publicado (não confere). Tente de novo."
        }

        val info = runCatching {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(arquivo.path, 0)
        }.getOrNull() ?: return "O arquivo baixado não é um APK válido. Tente de novo."

        if (info.packageName != app.packageName) return "O arquivo baixado não é o Shadow Hub."

        val versao = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
        // The version is read from the APK itself, not from the config, and must still exceed the
        // installed one.
        if (versao <= versaoAtual()) return "A versão publicada não é mais nova que a instalada."
        return null
    }

    private suspend fun instalar(a: Alvo, arquivo: File) {
        val nome = a.versionName.ifBlank { "nova" }

        // Instalar outro APK exige a permissão de "fontes desconhecidas" para este
        // app; sem ela, levamos o usuário à tela de ajuste.
        if (!pm.canRequestPackageInstalls()) {
            publicar(UpdateState.Ready(nome, true))
            runCatching {
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", app.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            Shadow.toast("Ative \"Permitir desta fonte\", volte e toque em Instalar.")
            // The APK stays in the cache, so retry after granting the permission skips the
            // download.
            return
        }

        publicar(UpdateState.Installing(nome))

        val installer = pm.packageInstaller

        synchronized(this) {
            // Only one session is tracked; an earlier pending one is abandoned first.
            if (sessaoId >= 0) runCatching { installer.abandonSession(sessaoId) }
            sessaoId = -1
        }

        var sid = -1
        try {
            commitarSessao(app, app.packageName, listOf(arquivo), ID) {
                // Registra a sessão antes do commit para que o retorno seja reconhecido.
                sid = it
                synchronized(this) { sessaoId = it }
            }
        } catch (erro: Throwable) {
            // A sessão que não chegou ao sistema já foi abandonada.
            synchronized(this) { if (sessaoId == sid) sessaoId = -1 }
            // Cancellation passes through unchanged. Other errors become a Falha so
            // baixarEInstalar shows the install-specific message.
            if (erro is CancellationException) throw erro
            throw Falha("O Android não deixou iniciar a instalação da atualização. Tente de novo.")
        }
    }

    /**
     * Retorno do PackageInstaller para a sessão do próprio Shadow Hub. Respostas
     * de outras sessões são ignoradas.
     */
    internal fun aoStatus(sessao: Int, status: Int, detalhe: String?, confirmacao: Intent?) {
        val a = alvo ?: return
        val nome = a.versionName.ifBlank { "nova" }
        // Callbacks for any other session are dropped. This includes one abandoned by dismiss or
        // replaced by a newer install, because both leave a different value or -1 here.
        if (synchronized(this) { sessao != sessaoId }) return

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Abre a confirmação do sistema; se não abrir, o banner oferece
                // "Instalar" para tentar de novo.
                val aberto = confirmacao != null && runCatching {
                    // Started from the application context, so a new task is required.
                    app.startActivity(confirmacao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isSuccess
                if (aberto) return
                publicar(UpdateState.Ready(nome, false))
            }
            PackageInstaller.STATUS_SUCCESS ->
                estado.value = UpdateState.None
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // O usuário recusou a confirmação: a atualização fica pronta para
                // ser instalada depois.
                synchronized(this) { sessaoId = -1 }
                publicar(UpdateState.Ready(nome, false))
            }
            else -> {
                synchronized(this) { sessaoId = -1 }
                val mensagem = when (status) {
                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "Falta espaço no aparelho para instalar a atualização."
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                        "O Android recusou a atualização: ela não combina com o Shadow Hub instalado."
                    }
                    else -> "A instalação da atualização falhou." +
                        detalhe?.takeIf { it.isNotBlank() }?.let { " Detalhe: $it" }.orEmpty()
                }
                publicar(UpdateState.Failed(nome, mensagem, a.url))
            }
        }
    }

    private class Alvo(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String?,
    )

    internal class Falha(mensagem: String) : Exception(mensagem)

    companion object {
        /** `gameId` de atualização que o InstallReceiver reconhece. */
        const val ID = "__shadow_hub__"
        private const val PASTA_CACHE = "atualizacao"
        private const val MEDIAFIRE = "mediafire.com"

        // User-Agent de navegador para a página do MediaFire e para o download.
        const val NAVEGADOR =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

        const val VERIFICACAO = "O site do download pediu uma verificação. " +
            "Baixe a atualização pelo navegador."

        private const val PREFS = "atualizacao"
        private const val CHAVE_RECUSADA = "recusada"

        // Bytes entre dois avisos de progresso.
        internal const val AVISO_A_CADA = 256L * 1024

        // Teto do tamanho do APK da atualização.
        const val TAMANHO_MAXIMO = 300L * 1024 * 1024
        // Margem fixa de espaço livre além do dobro do tamanho do APK.
        private const val ESPACO_MINIMO = 64L * 1024 * 1024
        // Quanto da página do MediaFire é lido à procura do botão.
        private const val LIMITE_PAGINA = 2L * 1024 * 1024
        /**
         * 300000 ms.
         */
        private const val INTERVALO_MINIMO_MS = 5 * 60 * 1000L

        // Última instância criada.
        @Volatile
        var instancia: HubUpdater? = null
            private set
    }
}

// Sem limite total de chamada: um APK grande pode levar vários minutos
// com sinal ruim.
internal fun clienteDeDownload(clienteBase: OkHttpClient?): OkHttpClient =
    (clienteBase ?: OkHttpClient()).newBuilder()
        .followRedirects(true)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

/** Copia [entrada] em [saida] em pedaços de [tamanho]; um cancelamento para entre dois pedaços. */
private suspend inline fun copiar(entrada: InputStream, saida: OutputStream, tamanho: Int, aoCopiar: (Int) -> Unit = {}) {
    val tampao = ByteArray(tamanho)
    while (true) {
        currentCoroutineContext().ensureActive()
        val li = entrada.read(tampao)
        if (li < 0) break
        saida.write(tampao, 0, li)
        aoCopiar(li)
    }
}

/**
 * Baixa [url] no parcial `.baixando` ao lado de [arquivo] e o renomeia no fim. Um parcial que já
 * existe é retomado com Range. [aoProgresso] recebe (baixado, esperado) no início e a cada
 * [HubUpdater.AVISO_A_CADA] bytes; esperado é -1 quando o tamanho é desconhecido. Retorna false
 * quando a resposta não é o arquivo (erro HTTP ou página HTML).
 */
internal suspend fun baixarArquivo(
    cliente: OkHttpClient,
    url: String,
    arquivo: File,
    aoChamar: (Call) -> Unit,
    aoProgresso: (baixado: Long, esperado: Long) -> Unit,
): Boolean {
    val parcial = File(arquivo.parentFile, "${arquivo.name}.baixando")
    val inicio = parcial.length()

    // OkHttp descomprimiria e apagaria o Content-Length usado para progresso.
    val req = Request.Builder().url(url)
        .header("User-Agent", HubUpdater.NAVEGADOR)
        .header("Accept-Encoding", "identity")
        .apply { if (inicio > 0) header("Range", "bytes=$inicio-") }
        .build()
    val chamada = cliente.newCall(req)
    // The call is handed out before execute so a cancel can end it while it blocks.
    aoChamar(chamada)
    chamada.execute().use { resposta ->
        val tipo = resposta.header("Content-Type").orEmpty().lowercase()
        // An HTML answer means a page came back instead of the APK.
        if (!resposta.isSuccessful || tipo.startsWith("text/html")) return false
        val corpo = resposta.body ?: return false

        // Só um 206 continua o parcial; um 200 traz o arquivo inteiro de novo.
        val retomado = resposta.code == 206
        var baixado = if (retomado) inicio else 0L
        val esperado = corpo.contentLength().let { if (it >= 0) it + baixado else -1L }
        aoProgresso(baixado, esperado)

        var ultimoAviso = baixado
        FileOutputStream(parcial, retomado).use { saida ->
            // A read already blocked is ended by cancelling the call.
            corpo.byteStream().use { entrada ->
                copiar(entrada, saida, 128 * 1024) { li ->
                    baixado += li
                    // Avisa o progresso a cada AVISO_A_CADA bytes.
                    if (baixado - ultimoAviso >= HubUpdater.AVISO_A_CADA) {
                        ultimoAviso = baixado
                        aoProgresso(baixado, esperado)
                    }
                }
            }
        }

        // Uma conexão cortada antes do fim deixa o arquivo pela metade;
        // conferir o tamanho anunciado nomeia a falha.
        if (esperado > 0 && baixado != esperado) throw IOException("download incompleto")

        // The final name appears only after a complete, size-checked download, so a reused
        // file is never partial.
        arquivo.delete()
        if (!parcial.renameTo(arquivo)) throw HubUpdater.Falha("Não foi possível guardar o arquivo baixado.")
    }
    return true
}

/** SHA-256 do arquivo em hexadecimal minúsculo. */
internal fun sha256(arquivo: File): String {
    val hash = MessageDigest.getInstance("SHA-256")
    arquivo.inputStream().use { entrada ->
        val tampao = ByteArray(256 * 1024)
        while (true) {
            val li = entrada.read(tampao)
            if (li < 0) break
            hash.update(tampao, 0, li)
        }
    }
    return hash.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Grava [arquivos] numa sessão do PackageInstaller (o primeiro como base.apk, os outros como
 * partes) e a confirma. O status volta ao InstallReceiver com [gameId]; [registrar] recebe o id
 * da sessão antes do commit. A sessão que não chega ao sistema é abandonada e o erro repassado.
 */
internal suspend fun commitarSessao(
    app: Context,
    pacote: String,
    arquivos: List<File>,
    gameId: String,
    registrar: (Int) -> Unit,
) {
    val installer = app.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        setAppPackageName(pacote)
        // The size is given in advance for the session.
        setSize(arquivos.sumOf { it.length() })
        setInstallReason(PackageManager.INSTALL_REASON_USER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks to install without confirmation. If the system still asks, the callback
            // gets STATUS_PENDING_USER_ACTION.
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
    }

    val sid = installer.createSession(params)
    try {
        installer.openSession(sid).use { session ->
            arquivos.forEachIndexed { i, arquivo ->
                session.openWrite(if (i == 0) "base.apk" else "split_$i.apk", 0, arquivo.length()).use { saida ->
                    arquivo.inputStream().use { entrada -> copiar(entrada, saida, 256 * 1024) }
                    // Written data is flushed to storage before commit.
                    session.fsync(saida)
                }
            }

            val intent = Intent(app, InstallReceiver::class.java)
                .setAction(InstallReceiver.ACAO_STATUS)
                .putExtra(InstallReceiver.EXTRA_JOGO, gameId)

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as request code gives each session its own PendingIntent.
            // On S and later it must be mutable so the system can add the status extras.
            val pendente = PendingIntent.getBroadcast(app, sid, intent, flags)

            // The id is registered before commit. The status broadcast can arrive before
            // commit returns and would otherwise be discarded at the session check.
            registrar(sid)
            session.commit(pendente.intentSender)
        }
    } catch (erro: Throwable) {
        // A sessão que não chegou ao sistema é abandonada.
        runCatching { installer.abandonSession(sid) }
        throw erro
    }
}
