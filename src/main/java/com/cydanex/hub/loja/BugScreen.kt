/*
 * Builds the bug-report screen and prepares its attachments. BugScreen checks for a signed-in user
 * and shows a receipt once `vm.enviado` is set. Otherwise it loads the game and renders
 * Formulario. Formulario keeps the title, the description and the validation flag in saveable
 * state. Log files, photos, the reading and sending flags, and progress live in BugVm. The pickers
 * hand each chosen uri to the view model. `copiarLog` and `copiarFoto` copy picked content into
 * uniquely named temporary files under cacheDir/relatos. Each returns an Anexo or throws
 * AnexoException with a message the user can read. The device description and the installed game
 * version go out with every submission through `vm.enviar`.
 */
package com.cydanex.hub.loja

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.BugReport
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.AsyncContent
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.rememberAsync
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID

/**
 * Tela de "Relatar bug": título, descrição, anexo de log (arquivo de texto até 5 MB), uma foto e
 * os dados do aparelho anexados sozinhos. A rota pode trazer `?log=<uri>`; nesse caso o log já
 * entra anexado ao abrir a tela.
 */
@Composable
fun BugScreen(nav: NavHostController, gameId: String, logUri: String?) {
    // The user comes from the shared session flow. Null means signed out, and the gate below
    // depends on that.
    val me by Shadow.session.user.collectAsStateWithLifecycle()
    // Attachments and send state are held in this view model, not in composable state, so
    // Formulario and Sucesso read them from the same place.
    val vm: BugVm = viewModel()
    val ctx = LocalContext.current

    // Log vindo da rota: entra direto como anexo, sem obrigar o usuário a procurar o arquivo de
    // novo em um seletor.
    LaunchedEffect(logUri) {
        // The effect is keyed on the route value, so it runs once per distinct log uri rather than
        // on every recomposition. It runs before the sign-in check, so a shared log is attached
        // even while the user is signed out.
        if (!logUri.isNullOrBlank()) vm.anexarLogDaRota(ctx, logUri)
    }

    ShadowScreen {
        // Returning here skips the game fetch entirely. The view model, and any log already
        // attached from the route, stay alive behind this prompt.
        if (me == null) {
            PrecisaEntrar(nav, "Relatar bug", "Para relatar um bug você precisa estar na sua conta. O log anexado continua aqui.")
            return@ShadowScreen
        }

        // Confirmação depois do envio: a própria tela troca para o recibo do protocolo.
        vm.enviado?.let { relato ->
            Sucesso(nav, relato)
            return@ShadowScreen
        }

        // The fetch is keyed on gameId. It only starts once the user is signed in and the report
        // has not yet been sent, because the earlier returns skip this line.
        val game = rememberAsync(gameId) { fetchGameDetail(gameId) }
        // imePadding keeps the focused field above the on-screen keyboard. lateraisSeguras is
        // applied alongside the system-bar padding.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding()
                .lateraisSeguras(),
        ) {
            TopBar("Relatar bug", onBack = { nav.popBackStack() })

            AsyncContent(game) {
                Formulario(vm, it)
            }
        }
    }
}

/**
 * Renders the report form for a loaded game. It validates the text locally, triggers the pickers,
 * shows the attachment rows and the progress bar, and sends only when both fields pass the length
 * checks.
 */
@Composable
internal fun Formulario(vm: BugVm, game: Game) {
    val tela = rememberTela()
    val ctx = LocalContext.current

    // The typed text and the validation flag are saveable, so they survive configuration changes.
    // The attachments are kept in the view model instead.
    var titulo by rememberSaveable { mutableStateOf("") }
    var descricao by rememberSaveable { mutableStateOf("") }
    var tentouEnviar by rememberSaveable { mutableStateOf(false) }

    // Any state other than Installed becomes null. That null yields the "not installed" line below
    // and an empty versionName on send.
    val status = installStateOf(game.id, game.packageName, 0L) as? InstallState.Installed
    // The device description is computed once per composition and reused for both the display and
    // the submission.
    val device = remember { descricaoAparelho() }

    // Seletores do log (qualquer documento) e da foto (só imagens).
    val pickLog = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.anexarLog(ctx, uri)
    }
    // This picker is limited to images, while the log picker above accepts any document. A null
    // uri means the user cancelled, and it is ignored.
    val pickFoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.anexarFoto(ctx, uri)
    }

    // Erros só aparecem depois da primeira tentativa de enviar; antes disso a aba não acusa
    // "campo vazio" enquanto o usuário ainda nem olhou o formulário.
    val errTitulo = if (tentouEnviar && titulo.trim().length < 4) "Escreva um título curto para o problema." else null
    // The thresholds apply to trimmed text. For example, "  ab  " trims to 2 characters and fails
    // the 4-character title rule. These numbers must match the check in the send button's onClick.
    val errDescricao = if (tentouEnviar && descricao.trim().length < 10) "Conte um pouco mais sobre o que aconteceu." else null

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = tela.side + 16.dp)
            .padding(top = 4.dp, bottom = 24.dp),
    ) {
        // Cabeçalho com o jogo do relato.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Cover art sits in a fixed 44 dp wide, 2:3 box.
            NetImage(
                url = game.coverUrl,
                modifier = Modifier
                    .width(44.dp)
                    .aspectRatio(2f / 3f)
                    .clip(Radius.sm)
                    .border(1.dp, C.line2, Radius.sm),
                contentDescription = null,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(game.title, style = T.h3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "Quanto mais detalhe, mais rápido o conserto.",
                    style = T.small,
                    maxLines = 2,
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // While sending, the fields are disabled, so the text cannot change mid-submission.
        ShadowField(
            value = titulo,
            onValueChange = { titulo = it },
            label = "Título",
            placeholder = "Ex.: Tela preta ao entrar na luta",
            error = errTitulo,
            maxLength = TITULO_MAX,
            enabled = !vm.enviando,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Next,
            ),
        )
        Spacer(Modifier.height(12.dp))
        ShadowField(
            value = descricao,
            onValueChange = { descricao = it },
            label = "O que aconteceu?",
            placeholder = "O que aconteceu, o que você esperava e os passos para acontecer de novo.",
            error = errDescricao,
            minLines = 6,
            maxLength = DESCRICAO_MAX,
            enabled = !vm.enviando,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )

        Spacer(Modifier.height(18.dp))
        Text("Anexos", style = T.h3)
        Spacer(Modifier.height(10.dp))

        // Log: já anexado, ou botão para escolher um arquivo.
        vm.log?.let {
            // The detail line is the formatted size plus an optional note. copiarLog adds its note
            // when it keeps only the tail of a large log.
            LinhaAnexo(
                icone = Icons.Rounded.Description,
                nome = it.name,
                detalhe = Fmt.bytes(it.size) + (it.note?.let { n -> " · $n" } ?: ""),
                enabled = !vm.enviando,
                onRemover = vm::removerLog,
            )
        } ?: BotaoAnexar(
            icone = Icons.Rounded.AttachFile,
            titulo = "Anexar log",
            subtitulo = "Arquivo de texto de até 5 MB",
            ocupado = vm.lendoLog,
            enabled = !vm.enviando,
            onClick = {
                try {
                    // Any MIME type is accepted here; copiarLog later decides whether the file
                    // counts as text. Launching throws when no app can handle the request, which
                    // the catch turns into a toast.
                    pickLog.launch(arrayOf("*/*"))
                } catch (e: Exception) {
                    Shadow.toast("Este aparelho não tem um seletor de arquivos.")
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(Radius.sm)
                .background(C.gold.copy(alpha = 0.07f))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Rounded.Lightbulb, contentDescription = null, tint = C.gold, modifier = Modifier.size(18.dp))
            Text(
                "Como pegar o log: no launcher do jogo, toque em Log e depois em compartilhar com o Shadow Hub. Ele já chega anexado aqui.",
                style = T.small,
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(12.dp))

        // Foto: uma, de preferência um print do estrago.
        vm.foto?.let {
            // The photo preview loads the local temp file through a file uri, not a network
            // address.
            GlassCard(Modifier.fillMaxWidth(), shape = Radius.md, padding = PaddingValues(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NetImage(
                        url = Uri.fromFile(it.file).toString(),
                        modifier = Modifier
                            .size(width = 112.dp, height = 70.dp)
                            .clip(Radius.sm),
                        contentDescription = "Foto do problema",
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Foto do problema", style = T.label, maxLines = 1)
                        Text(Fmt.bytes(it.size), style = T.small)
                    }
                    // The remove button simply disappears while sending. LinhaAnexo, by contrast,
                    // reserves a 48 dp spacer.
                    if (!vm.enviando) {
                        BotaoRedondo(Icons.Rounded.Close, "Remover a foto", C.muted, onClick = vm::removerFoto)
                    }
                }
            }
        } ?: BotaoAnexar(
            icone = Icons.Rounded.AddPhotoAlternate,
            titulo = "Anexar foto do problema",
            subtitulo = "Uma captura de tela ajuda muito",
            ocupado = vm.lendoFoto,
            enabled = !vm.enviando,
            onClick = {
                try {
                    // ImageOnly restricts the system picker to still images.
                    pickFoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (e: Exception) {
                    Shadow.toast("Este aparelho não tem um seletor de fotos.")
                }
            },
        )

        Spacer(Modifier.height(16.dp))

        // O que já vai junto sem o usuário digitar nada.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Rounded.PhoneAndroid, contentDescription = null, tint = C.dim, modifier = Modifier.padding(top = 2.dp).size(16.dp))
            Column(Modifier.weight(1f)) {
                Text("Vai junto com o relato", style = T.small.copy(color = C.dim, fontSize = 12.sp))
                Text(
                    device,
                    style = T.mono.copy(color = C.muted, fontSize = 11.sp, lineHeight = 16.sp),
                )
                Text(
                    status?.let { "Jogo instalado: v${it.versionName}" } ?: "Jogo não instalado neste aparelho",
                    style = T.mono.copy(color = C.muted, fontSize = 11.sp, lineHeight = 16.sp),
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        if (vm.enviando) {
            // Animating the value smooths the jumps between progress updates from the view model.
            val progress by animateFloatAsState(vm.progresso, label = "envio")
            // The percentage is truncated by toInt. A progress of 0.376 shows 37%, and 0.999 shows
            // 99%.
            Text(
                if (vm.progresso > 0f) "Enviando… ${(vm.progresso * 100).toInt()}%" else "Enviando…",
                style = T.small,
            )
            Spacer(Modifier.height(6.dp))
            val barra = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(Radius.pill)
            // With zero progress, nothing measurable has been reported yet, so the indeterminate
            // bar is shown instead.
            if (vm.progresso > 0f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = barra,
                    color = C.accent,
                    trackColor = C.line2,
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            } else {
                LinearProgressIndicator(
                    modifier = barra,
                    color = C.accent,
                    trackColor = C.line2,
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // The button is disabled while an attachment is still being read, so a send never starts
        // with a half-copied file. During the send itself it shows loading instead.
        PrimaryButton(
            text = "Enviar relato",
            onClick = {
                tentouEnviar = true
                if (titulo.trim().length >= 4 && descricao.trim().length >= 10) {
                    // Trimmed text is sent. A missing install sends an empty versionName rather
                    // than null.
                    vm.enviar(
                        gameId = game.id,
                        title = titulo.trim(),
                        description = descricao.trim(),
                        versionName = status?.versionName ?: "",
                        device = device,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Rounded.Send,
            enabled = !vm.lendoLog && !vm.lendoFoto,
            loading = vm.enviando,
        )
    }
}

/**
 * Shows the tap target for picking an attachment. While the file is being prepared, the icon
 * becomes a spinner and the title changes.
 */
@Composable
private fun BotaoAnexar(
    icone: ImageVector,
    titulo: String,
    subtitulo: String,
    ocupado: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The press handler is off while busy or disabled, so a second picker cannot open during a
    // copy.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .pressable(shape = Radius.md, enabled = enabled && !ocupado, onClick = onClick)
            .background(C.panel.copy(alpha = 0.6f))
            .border(1.dp, C.line2, Radius.md)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(Radius.sm)
                .background(C.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            if (ocupado) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = C.accent2)
            } else {
                Icon(icone, contentDescription = null, tint = C.accent2, modifier = Modifier.size(20.dp))
            }
        }
        Column(Modifier.weight(1f)) {
            Text(if (ocupado) "Preparando o arquivo…" else titulo, style = T.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitulo, style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Shows an attached log with its name, its detail line and a remove button. The green border and
 * icon mark it as attached.
 */
@Composable
private fun LinhaAnexo(
    icone: ImageVector,
    nome: String,
    detalhe: String,
    enabled: Boolean,
    onRemover: () -> Unit,
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.md,
        padding = PaddingValues(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        borderColor = C.ok.copy(alpha = 0.45f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(Radius.sm)
                    .background(C.ok.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icone, contentDescription = null, tint = C.ok, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The middle ellipsis keeps both the start of the name and its extension visible.
                Text(nome, style = T.label, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                Text(detalhe, style = T.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The 48 dp spacer stands in for the button while sending, so the row keeps its
            // layout.
            if (enabled) {
                BotaoRedondo(Icons.Rounded.Close, "Remover o log", C.muted, onClick = onRemover)
            } else {
                Spacer(Modifier.size(48.dp))
            }
        }
    }
}

/**
 * Shows the receipt after a successful send, with a short protocol number and two ways to leave.
 */
@Composable
private fun Sucesso(nav: NavHostController, relato: BugReport) {
    val tela = rememberTela()
    // Protocolo curto: ids longos mostram só os últimos 8 caracteres, em maiúsculas.
    val protocolo = relato.id.let { id -> (if (id.length > 10) id.takeLast(8) else id).uppercase(Locale.ROOT) }
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .lateraisSeguras()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = tela.side + 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Mascot(size = 132.dp)
        Spacer(Modifier.height(18.dp))
        Text("Relato enviado!", style = T.h1, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            "Valeu por ajudar a deixar o port melhor. Quando houver resposta, ela aparece em \"Meus relatos\".",
            style = T.bodyMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        Column(
            Modifier
                .clip(Radius.md)
                .background(C.panel.copy(alpha = 0.88f))
                .border(1.dp, C.line2, Radius.md)
                .padding(horizontal = 22.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("RELATO Nº", style = T.eyebrow)
            Spacer(Modifier.height(2.dp))
            Text("#$protocolo", style = T.number)
        }
        Spacer(Modifier.height(28.dp))
        PrimaryButton(
            text = "Ver meus relatos",
            onClick = { nav.navigate("meus-bugs") { popUpTo("jogo/{id}/bug?log={log}") { inclusive = true } } },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        GhostButton(text = "Voltar", onClick = { nav.popBackStack() }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Title and description caps are passed to ShadowField as maxLength.
 */
private const val TITULO_MAX = 80
private const val DESCRICAO_MAX = 4000

/** Teto de tamanho da foto anexada. */
private const val FOTO_MAX = 6L * 1024 * 1024

/** Um log de até 5 MB sobe cru; acima disso vai só o final (os últimos 5 MB). */
private const val LOG_MAX = 5L * 1024 * 1024

/** Maior log de texto que ainda é lido para depois cortar o final. */
private const val LOG_LEITURA_MAX = 64L * 1024 * 1024

/** Foto grande demais é reduzida para este lado maior (px) antes de virar o anexo. */
private const val FOTO_LADO_MAX = 2560

/** Local dos anexos temporários: cacheDir/relatos. */
private fun pastaAnexos(ctx: Context): File =
    File(ctx.cacheDir, "relatos").apply { mkdirs() }

/** Nome legível e tamanho do conteúdo da uri ([size] = -1 quando o provider não informa). */
private fun Context.nomeETamanho(uri: Uri): Pair<String?, Long> {
    // The defaults mean "unknown". A size of -1 passes the later size comparisons, so the byte
    // count during the copy becomes the real limit.
    var nome: String? = null
    var size = -1L
    try {
        // The query may return null or throw for providers that lack these columns. Both cases
        // leave the defaults in place.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    val iNome = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 for a missing column, and null values are skipped,
                    // so the defaults stay.
                    if (iNome >= 0 && !c.isNull(iNome)) nome = c.getString(iNome)
                    val iSize = c.getColumnIndex(OpenableColumns.SIZE)
                    if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize)
                }
            }
    } catch (_: Exception) {
    }
    // A file uri has no provider row, so its last path segment is used as the name.
    if (nome == null && uri.scheme == "file") nome = uri.lastPathSegment
    return nome to size
}

/** Abre o conteúdo de uma uri do seletor; lança [AnexoException] amigável se não der. */
private fun Context.abrir(uri: Uri): InputStream =
    contentResolver.openInputStream(uri)
        ?: throw AnexoException("Não foi possível abrir o arquivo.")

/**
 * Copia o log escolhido para um temporário. Até [LOG_MAX] sobe inteiro; um arquivo de texto maior
 * (até [LOG_LEITURA_MAX]) vai só o final, os últimos 5 MB.
 */
internal fun copiarLog(ctx: Context, uri: Uri): Anexo {
    val (nome, size) = ctx.nomeETamanho(uri)
    // The MIME type falls back to text/plain when the provider reports none.
    val mime = ctx.contentResolver.getType(uri) ?: "text/plain"
    // Path separators, reserved characters and control characters each become "_", and the result
    // is capped at 120 characters. For example, "a/b:c.log" becomes "a_b_c.log".
    val nomeSeguro = (nome ?: "log.txt").replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(120)
    // The file counts as text by MIME prefix or by extension. A name with no dot yields an empty
    // extension and fails the extension test.
    val eTexto = mime.startsWith("text/") ||
        nomeSeguro.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("txt", "log", "json", "xml", "csv")

    // This early rejection uses the reported size. Text may be up to 64 MB and anything else up to
    // 5 MB. An unknown size of -1 passes here.
    if (size > LOG_LEITURA_MAX || (!eTexto && size > LOG_MAX)) {
        throw AnexoException("Arquivo grande demais. O limite é 5 MB.")
    }

    // Random names keep separate attachments and repeated picks from overwriting each other.
    val destino = File(pastaAnexos(ctx), "log-${UUID.randomUUID()}.tmp")
    try {
        var total = 0L
        ctx.abrir(uri).use { entrada ->
            FileOutputStream(destino).use { saida ->
                val buffer = ByteArray(64 * 1024)
                // The same limits are rechecked while streaming, because the reported size can be
                // missing or wrong. An overflow throws mid-copy, and the catch deletes the partial
                // file.
                while (true) {
                    val lidoBloco = entrada.read(buffer)
                    if (lidoBloco < 0) break
                    total += lidoBloco
                    if (total > LOG_LEITURA_MAX || (!eTexto && total > LOG_MAX)) {
                        throw AnexoException("Arquivo grande demais. O limite é 5 MB.")
                    }
                    saida.write(buffer, 0, lidoBloco)
                }
            }
        }
        // A zero-byte source is rejected after the copy, since the reported size cannot be relied
        // on.
        if (total == 0L) throw AnexoException("O arquivo está vazio.")
        // Anything up to 5 MB, including binary files that passed the checks, is returned
        // unchanged without a note.
        if (total <= LOG_MAX) return Anexo(destino, nomeSeguro, mime)

        // Grande demais: guarda só os últimos [LOG_MAX] bytes em um segundo temporário.
        val recorte = File(pastaAnexos(ctx), "log-${UUID.randomUUID()}.tmp")
        // The read starts at total minus 5 MB and reads exactly 5,242,880 bytes. For a 12 MB log,
        // it starts at the 7 MB offset.
        RandomAccessFile(destino, "r").use { leitura ->
            leitura.seek(total - LOG_MAX)
            val bytes = ByteArray(LOG_MAX.toInt())
            leitura.readFully(bytes)
            // Começa depois da primeira quebra de linha (se estiver nos primeiros 4 KB), p/ não
            // abrir o log no meio de uma linha.
            val inicioReal = bytes.indexOf('\n'.code.toByte())
                .let { if (it in 0 until 4096) it + 1 else 0 }
            // If the first newline is at index 100, writing starts at 101. If there is no newline
            // within the first 4096 bytes, all 5 MB are kept. The result is therefore never larger
            // than LOG_MAX.
            FileOutputStream(recorte).use { it.write(bytes, inicioReal, bytes.size - inicioReal) }
        }
        // The full copy is deleted once the tail has been written, leaving only the trimmed file.
        destino.delete()
        return Anexo(recorte, nomeSeguro, mime, "Log grande: vai só o final (últimos 5 MB).")
    } catch (t: Throwable) {
        destino.delete()
        throw t
    }
}

/**
 * Prepara a foto do relato. JPEG/PNG/WEBP de até [FOTO_MAX] são copiados como estão; o resto é
 * decodificado em amostra reduzida, girado pelo EXIF e salvo em JPEG até caber no teto.
 */
internal fun copiarFoto(ctx: Context, uri: Uri): Anexo {
    // The name and size reported by the provider decide whether the photo can be copied as is.
    val (nome, size) = ctx.nomeETamanho(uri)
    val mime = ctx.contentResolver.getType(uri).orEmpty()
    val dir = pastaAnexos(ctx)

    // The fast path requires one of three MIME types and a reported size within 1 to FOTO_MAX. An
    // unknown size of -1, or 0, always takes the re-encode path.
    if (mime in setOf("image/jpeg", "image/png", "image/webp") && size in 1..FOTO_MAX) {
        val ext = when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val destino = File(dir, "foto-${UUID.randomUUID()}.$ext")
        try {
            ctx.abrir(uri).use { entrada -> FileOutputStream(destino).use { entrada.copyTo(it) } }
            // The length on disk is checked because the reported size may be wrong. An oversized
            // or empty copy falls through to be deleted and re-encoded.
            if (destino.length() in 1..FOTO_MAX) return Anexo(destino, nome ?: "foto.$ext", mime)
        } catch (t: Throwable) {
            destino.delete()
            throw t
        }
        // Passou do teto mentindo o size: cai no caminho de recompressão abaixo.
        destino.delete()
    }

    // 1) descobre só as dimensões, sem alocar os pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // inJustDecodeBounds only fills outWidth and outHeight. The uri is reopened at each step
    // because every stream is consumed once.
    ctx.abrir(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        throw AnexoException("Esse arquivo não é uma imagem que dá para abrir.")
    }

    // 2) potência de 2 que deixa o maior lado dentro do teto.
    var amostra = 1
    val maior = maxOf(bounds.outWidth, bounds.outHeight)
    // The sample size is a power of 2 found with integer division. For a 6000x4000 image, 6000 and
    // 3000 both exceed 2560, so it settles at 4 and decodes to about 1500x1000.
    while (maior / amostra > FOTO_LADO_MAX) amostra *= 2

    // A null decode at this point means the data could not be turned into pixels, and the user
    // gets the same "not an image" message.
    val bitmap = ctx.abrir(uri).use { fluxo ->
        BitmapFactory.decodeStream(
            fluxo, null,
            BitmapFactory.Options().apply { inSampleSize = amostra },
        )
    } ?: throw AnexoException("Esse arquivo não é uma imagem que dá para abrir.")

    // 3) corrige a rotação pelo EXIF (foto de celular vem "deitada"). Se o EXIF não puder ser
    //    lido, segue sem girar.
    val orientacao = try {
        ctx.abrir(uri).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
    } catch (_: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }
    // Only pure rotations are applied. Mirrored and transposed orientations fall to 0 and are
    // saved unrotated.
    val graus = when (orientacao) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    val girada = if (graus != 0f) {
        // createBitmap can return the same instance. The identity check prevents recycling the
        // bitmap that is about to be used.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(graus) }, true)
            .also { if (it !== bitmap) bitmap.recycle() }
    } else {
        bitmap
    }

    // 4) comprime em JPEG, baixando a qualidade até caber no teto, e escreve.
    val destino = File(dir, "foto-${UUID.randomUUID()}.jpg")
    try {
        // Qualities 88, 76, 64, 52 and 40 are tried, so there are at most five writes. After the
        // write at 40, the value drops to 28 and the loop stops whatever the size. Each write
        // overwrites the same file.
        var qualidade = 88
        while (true) {
            FileOutputStream(destino).use { girada.compress(Bitmap.CompressFormat.JPEG, qualidade, it) }
            qualidade -= 12
            if (destino.length() <= FOTO_MAX || qualidade < 40) break
        }
        // After the lowest quality, a file that is still over 6 MB, or empty, becomes an error.
        // The catch then deletes it.
        if (destino.length() !in 1..FOTO_MAX) {
            throw AnexoException("Não foi possível preparar a foto. Tente outra imagem.")
        }
        // The original base name is kept and the extension is replaced. "IMG_1.heic" becomes
        // "IMG_1.jpg", and a missing name becomes "foto.jpg".
        val base = (nome ?: "foto").substringBeforeLast('.')
        return Anexo(destino, "$base.jpg", "image/jpeg")
    } catch (t: Throwable) {
        destino.delete()
        throw t
    } finally {
        // Solta o bitmap nativo assim que o arquivo está pronto.
        girada.recycle()
    }
}

/**
 * Descrição do aparelho que vai junto do relato: modelo (sem repetir o fabricante), versão do
 * Android, SoC (a partir do API 31) ou hardware, e a ABI principal.
 */
private fun descricaoAparelho(): String {
    // The manufacturer is prefixed only when the model does not already start with it, ignoring
    // case. Manufacturer "abc" with model "Z9" gives "Abc Z9", while model "ABC Z9" is kept as is.
    val modelo = Build.MODEL.let { m ->
        val fab = Build.MANUFACTURER
        // Evita repetir o fabricante quando o modelo já começa com ele.
        if (m.startsWith(fab, ignoreCase = true)) m
        else "${fab.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }} $m"
    }
    // SOC_MODEL only exists from API 31. A blank value, or the literal "unknown", falls back to
    // Build.HARDWARE.
    val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Build.SOC_MODEL.takeIf { it.isNotBlank() && it != "unknown" }
    } else {
        null
    }
    // listOfNotNull drops a missing chip name or ABI, so the string has between two and four parts
    // joined by " · ".
    return listOfNotNull(
        modelo,
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        soc ?: Build.HARDWARE.takeIf { it.isNotBlank() },
        Build.SUPPORTED_ABIS.firstOrNull(),
    ).joinToString(" · ")
}
