/*
 * Holds the state of a bug-report screen: two optional attachments, a log and a photo, each copied
 * off the main thread into a file and later sent to Shadow.api.reportBug with upload progress.
 * Compose state fields drive the UI, and each busy flag makes a second call ignored while the
 * first is running. Attachment files are deleted when replaced, removed, after a confirmed send,
 * or when the ViewModel is cleared.
 */
package com.cydanex.hub.loja

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.BugDraft
import com.cydanex.hub.core.api.Upload
import com.cydanex.hub.core.model.BugReport
import com.cydanex.hub.core.ui.userMessage
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Estado da tela de envio de bug. Os anexos ficam em arquivos temporários.
 */
class BugVm : ViewModel() {

    /**
     * Each attachment owns its file, and only this class deletes it.
     */
    var log by mutableStateOf<Anexo?>(null)
        private set
    var foto by mutableStateOf<Anexo?>(null)
        private set

    /**
     * While true, anexarLog returns at once, so overlapping reads never race to replace log.
     */
    var lendoLog by mutableStateOf(false)
        private set
    var lendoFoto by mutableStateOf(false)
        private set

    /**
     * progresso runs from 0 to 1 over the combined bytes of both attachments.
     */
    var enviando by mutableStateOf(false)
        private set
    var progresso by mutableFloatStateOf(0f)
        private set

    /** Preenchido quando o envio é confirmado. */
    var enviado by mutableStateOf<BugReport?>(null)
        private set

    // A rota é consumida uma única vez.
    private var rotaConsumida: String? = null

    /**
     * Anexa o log vindo da rota. Idempotente por rota.
     */
    fun anexarLogDaRota(context: Context, uri: String) {
        // Repeating the same uri string does nothing, while a different uri replaces the current
        // log.
        if (rotaConsumida == uri) return
        rotaConsumida = uri
        anexarLog(context, Uri.parse(uri))
    }

    fun anexarLog(context: Context, uri: Uri) {
        if (lendoLog) return
        // Only the application context is passed into the coroutine, so it never holds the
        // caller's Context.
        val app = context.applicationContext
        lendoLog = true
        viewModelScope.launch {
            try {
                val anexo = withContext(Dispatchers.IO) { copiarLog(app, uri) }
                // The old file is deleted only after the new copy succeeds, so a failed read keeps
                // the previous attachment.
                log?.file?.delete()
                log = anexo
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of showing a toast.
                throw e
            } catch (e: Throwable) {
                Shadow.toast(
                    if (e is AnexoException) e.message.orEmpty() else "Não foi possível ler o arquivo.",
                )
            } finally {
                // The flag is reset on success, error and cancellation alike.
                lendoLog = false
            }
        }
    }

    /**
     * Same flow as anexarLog, with its own flag and error text.
     */
    fun anexarFoto(context: Context, uri: Uri) {
        if (lendoFoto) return
        val app = context.applicationContext
        lendoFoto = true
        viewModelScope.launch {
            try {
                val anexo = withContext(Dispatchers.IO) { copiarFoto(app, uri) }
                foto?.file?.delete()
                foto = anexo
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Shadow.toast(
                    if (e is AnexoException) e.message.orEmpty() else "Não foi possível ler a foto.",
                )
            } finally {
                lendoFoto = false
            }
        }
    }

    fun removerLog() {
        log?.file?.delete()
        log = null
    }

    fun removerFoto() {
        foto?.file?.delete()
        foto = null
    }

    fun enviar(
        gameId: String,
        title: String,
        description: String,
        versionName: String,
        device: String,
    ) {
        if (enviando) return
        enviando = true
        progresso = 0f
        // This snapshot is the list whose files are deleted after success.
        val anexos = listOfNotNull(log, foto)
        // With a 300-byte log and a 700-byte photo, total is 1000; with no attachments it is 1,
        // which avoids dividing by zero.
        val total = anexos.sumOf { it.size }.coerceAtLeast(1)
        // One counter is shared by both uploads, so the bar advances across the log and then the
        // photo.
        var lidos = 0L
        viewModelScope.launch {
            try {
                val report = Shadow.api.reportBug(
                    BugDraft(
                        gameId = gameId,
                        title = title,
                        description = description,
                        versionName = versionName,
                        device = device,
                        log = log?.let { anexo ->
                            Upload(anexo.name, anexo.mime, anexo.size) {
                                // Upload gets a factory, so a new FileInputStream is opened each
                                // time the factory is called.
                                ContaLeitura(FileInputStream(anexo.file)) {
                                    lidos += it
                                    // After 500 of 1000 bytes, progresso is 0.5; coerceIn caps it
                                    // at 1 if the counted bytes pass total.
                                    progresso = (lidos.toFloat() / total).coerceIn(0f, 1f)
                                }
                            }
                        },
                        screenshot = foto?.let { anexo ->
                            Upload(anexo.name, anexo.mime, anexo.size) {
                                ContaLeitura(FileInputStream(anexo.file)) {
                                    lidos += it
                                    progresso = (lidos.toFloat() / total).coerceIn(0f, 1f)
                                }
                            }
                        },
                    ),
                )
                // Confirmou no servidor: o temporário pode ir embora agora.
                anexos.forEach { it.file.delete() }
                // Cleared only after success, so on failure both attachments stay for a retry.
                log = null
                foto = null
                enviado = report
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Shadow.toast(e.userMessage())
            } finally {
                // Resetting enviando in finally lets enviar be called again after an error.
                enviando = false
            }
        }
    }

    /**
     * Files still attached when the ViewModel goes away are deleted here.
     */
    override fun onCleared() {
        log?.file?.delete()
        foto?.file?.delete()
    }
}
