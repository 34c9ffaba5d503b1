/*
 * Lets the signed-in user edit their profile. EditarPerfilScreen watches the session user and
 * either shows a sign-in prompt or hands a non-null user to Editor. Editor keeps each field as
 * saveable state seeded from that user and validates name and username on every recomposition. It
 * previews newly picked avatar and cover photos from local files. Photo picks go through
 * escolhida, which marks one slot as being prepared; that flag, together with salvando, blocks
 * further picks. The field sections and the save bar receive the state holders themselves and
 * write into them, while Paleta and CapaEscolha draw single-choice items for accent colour and
 * favourite game.
 */
package com.cydanex.hub.conta

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.parseColor
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.userMessage
import java.io.File
import kotlinx.coroutines.launch

/** Cores oferecidas para o destaque do perfil: hex e nome mostrado. */
private val PALETA = listOf(
    "#9B6CFF" to "Roxo",
    "#5EE6FF" to "Ciano",
    "#FF4FA3" to "Magenta",
    "#FFD23F" to "Dourado",
    "#43E08A" to "Verde",
    "#FF5470" to "Vermelho",
    "#FF8A3D" to "Laranja",
    "#4D8DFF" to "Azul",
    "#B6F04A" to "Limão",
    "#E0AAFF" to "Lilás",
)

/**
 * Editar perfil da conta logada. Sem sessão, mostra um aviso com atalho para entrar.
 */
@Composable
fun EditarPerfilScreen(nav: NavHostController) {
    // Collecting with lifecycle awareness recomposes this screen whenever the session user
    // changes, so signing out while here switches to the sign-in prompt.
    val user by Shadow.session.user.collectAsStateWithLifecycle()
    // Copied into a plain local because a delegated property cannot be smart-cast, and the else
    // branch needs a non-null User.
    val atual = user
    if (atual == null) {
        ShadowScreen {
            Column(Modifier.fillMaxSize().navigationBarsPadding(), verticalArrangement = Arrangement.Top) {
                TopBar("Editar perfil", { nav.popBackStack() })
                // The action navigates to the "entrar" route and leaves this screen on the back
                // stack, so returning after signing in recomposes into the editor.
                EmptyState("Entre para editar", "Você precisa estar na sua conta para mudar o perfil.",
                    action = "Entrar") { nav.navigate("entrar") }
            }
        }
    } else Editor(nav, atual)
}

/**
 * Holds all edit state for one user. The rememberSaveable initialisers run only on first
 * composition, so later emissions of user do not overwrite what has been typed.
 */
@Composable
private fun Editor(nav: NavHostController, user: User) {
    // The context is captured here because prepararFoto runs inside a coroutine, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // Campos do perfil, começando pelos valores atuais da conta.
    val nome = rememberSaveable { mutableStateOf(user.firstName) }
    val sobrenome = rememberSaveable { mutableStateOf(user.lastName) }
    val username = rememberSaveable { mutableStateOf(user.username) }
    val bio = rememberSaveable { mutableStateOf(user.bio) }
    val cor = rememberSaveable { mutableStateOf(user.accent) }
    val favorito = rememberSaveable { mutableStateOf(user.favoriteGameId) }
    // Fotos escolhidas nesta edição (caminho do arquivo local). Só sobem ao salvar.
    val avatarNovo = rememberSaveable { mutableStateOf<String?>(null) }
    val capaNova = rememberSaveable { mutableStateOf<String?>(null) }
    // Qual foto está sendo preparada agora (uma por vez).
    val preparando = remember { mutableStateOf<TipoFoto?>(null) }
    val salvando = remember { mutableStateOf(false) }
    // This is saveable, so a failure message survives rotation. It is cleared whenever a new photo
    // pick starts.
    val erro = rememberSaveable { mutableStateOf<String?>(null) }

    // Catálogo, pra escolher o jogo favorito.
    val jogos = rememberAsync { Shadow.api.games() }

    // Acento escolhido, aplicado à tela enquanto se edita.
    val accent = parseColor(cor.value)

    // isBlank also rejects a name made only of spaces, such as "   ".
    val nomeErro = if (nome.value.isBlank()) "Digite seu nome." else null
    // The length test comes first, so "" or "ab" get the length message before the pattern is
    // tried. Any upper limit can only come from USERNAME_REGEX.
    val usernameErro = when {
        username.value.length < 3 -> "Use de 3 a 20 caracteres."
        !USERNAME_REGEX.matches(username.value) -> "Só letras minúsculas, números e _."
        else -> null
    }
    // Gates both salvar and the save button.
    val valido = nomeErro == null && usernameErro == null

    /** Prepara a foto escolhida num arquivo local e a guarda como prévia do slot. */
    fun escolhida(uri: Uri?, tipo: TipoFoto) {
        // PickVisualMedia delivers a null Uri when the picker is dismissed without a choice, and
        // nothing changes in that case.
        if (uri == null) return
        // The slot is marked before launching, so both photo buttons are blocked for the whole
        // preparation and a second pick cannot race the first.
        preparando.value = tipo
        erro.value = null
        scope.launch {
            // Only the slot named by tipo is replaced on success. Any type other than AVATAR
            // writes the cover path.
            tentar { prepararFoto(ctx, uri, tipo) }
                .onSuccess { arquivo ->
                    if (tipo == TipoFoto.AVATAR) avatarNovo.value = arquivo.path else capaNova.value = arquivo.path
                }
                .onFailure { erro.value = it.userMessage() }
            // This reset runs after whichever of the two handlers fired, unblocking the photo
            // buttons on both success and failure.
            preparando.value = null
        }
    }

    // There is one launcher per slot, because the result callback carries only the Uri. The
    // registered lambda supplies the TipoFoto.
    val pedirAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        escolhida(uri, TipoFoto.AVATAR)
    }
    val pedirCapa = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        escolhida(uri, TipoFoto.CAPA)
    }
    // Both launchers share this request, which limits the system picker to images.
    val soImagem = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)

    // The cover is drawn under the status bar, so its height is extended by the top inset. With a
    // 24dp bar, the cover is ALTURA_CAPA plus 24dp.
    val alturaCapa = ALTURA_CAPA + WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Foto local escolhida vira URL de arquivo para a prévia; senão fica a do servidor.
    val avatarUrl = avatarNovo.value?.let { File(it).comoUrl() } ?: user.avatarUrl
    // A locally picked cover wins over user.coverUrl until the editor is left.
    val capaUrl = capaNova.value?.let { File(it).comoUrl() } ?: user.coverUrl
    // Blank parts are dropped and the rest are trimmed. nome " Ana " with an empty sobrenome shows
    // "Ana". If both are blank, the header falls back to the username.
    val nomeMostrado = listOf(nome.value, sobrenome.value)
        .filter { it.isNotBlank() }
        .joinToString(" ") { it.trim() }
        .ifBlank { username.value }

    ShadowScreen(accent = accent) {
        // imePadding lifts the bottom save bar above the keyboard. The weighted inner column takes
        // the remaining height and scrolls, so the bar stays pinned.
        Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // Cabeçalho: capa de ponta a ponta, avatar sobreposto à borda de baixo e
                // os botões de voltar e trocar capa por cima.
                Box {
                    CapaPerfil(capaUrl, accent, Modifier.fillMaxWidth().height(alturaCapa))
                    // The avatar starts 64dp above the cover's bottom edge, so the 112dp circle
                    // overlaps the cover by 64dp and extends 48dp below it.
                    Largura(Modifier.padding(top = alturaCapa - 64.dp)) {
                        Column {
                            Box {
                                NetImage(
                                    avatarUrl,
                                    Modifier.size(112.dp).clip(CircleShape).border(4.dp, C.bg, CircleShape),
                                    contentDescription = nomeMostrado,
                                )
                                // The spinner shows only while the avatar slot is being prepared.
                                // Cover preparation shows its own spinner in the pill.
                                BotaoFoto(
                                    "Trocar foto",
                                    preparando.value == TipoFoto.AVATAR,
                                    accent,
                                    Modifier.align(Alignment.BottomEnd),
                                ) {
                                    // BotaoFoto is always clickable, so the guard lives here. Taps
                                    // are ignored while any photo is being prepared or a save is
                                    // running.
                                    if (preparando.value == null && !salvando.value) pedirAvatar.launch(soImagem)
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            Text(
                                nomeMostrado,
                                style = T.label.copy(fontSize = 22.sp),
                                color = C.fg,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text("@${username.value}", style = T.small, color = C.muted)
                        }
                    }
                    // Declared after the cover and avatar inside the same Box, so it draws on top
                    // of them. statusBarsPadding keeps the buttons below the system bar.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .statusBarsPadding()
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BotaoSobreCapa(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar", { nav.popBackStack() })
                        // The weighted spacer pushes the cover button to the far end of the row.
                        Spacer(Modifier.weight(1f))
                        // A translucent dark pill with a faint light outline keeps the white label
                        // readable over any cover image.
                        Row(
                            Modifier
                                .padding(end = 6.dp)
                                .height(40.dp)
                                .clip(Radius.pill)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .border(1.dp, Color.White.copy(alpha = 0.16f), Radius.pill)
                                .clickable(enabled = preparando.value == null && !salvando.value, role = Role.Button) {
                                    pedirCapa.launch(soImagem)
                                }
                                .padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (preparando.value == TipoFoto.CAPA) {
                                CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(18.dp), tint = Color.White)
                            }
                            Text("Trocar capa", style = T.label.copy(color = Color.White))
                        }
                    }
                }

                // The state holders themselves are passed, not their values, so the form writes
                // edits straight into the editor's saveable state.
                CamposPerfil(focus, nome, nomeErro, sobrenome, username, usernameErro, bio, accent, cor, salvando)
                JogosFavoritos(jogos, favorito, accent)
            }

            // Barra de salvar, fora da rolagem.
            Largura(Modifier.background(C.bg.copy(alpha = 0.92f))) {
                // BarraSalvar's result is invoked with the Largura content receiver. It gets both
                // busy flags and every field holder, plus valido, which covers only name and
                // username.
                BarraSalvar(valido, focus, erro, scope, nome, user, sobrenome, username, bio, cor, favorito,
                    avatarNovo, capaNova, nav, accent, salvando, preparando)(this)
            }
        }
    }
}

/** Botão redondo de câmera sobre o avatar; mostra progresso enquanto a foto é preparada. */
@Composable
private fun BotaoFoto(
    descricao: String,
    carregando: Boolean,
    fundo: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 48dp box minus 4dp padding leaves a 40dp visible circle. Because clickable comes after
    // the padding, only that inner circle responds to taps.
    Box(
        modifier
            .size(48.dp)
            .padding(4.dp)
            .clip(CircleShape)
            .background(fundo)
            .border(3.dp, C.bg, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (carregando) {
            // Spinner and icon both take their tint from textoSobre(fundo), so the mark follows
            // whatever accent colour is passed as the background.
            CircularProgressIndicator(Modifier.size(18.dp), color = textoSobre(fundo), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Rounded.PhotoCamera, descricao, Modifier.size(20.dp), tint = textoSobre(fundo))
        }
    }
}

/** Bolinhas da [PALETA]; a escolhida fica maior, com borda branca e um visto. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Paleta(atual: String, onEscolher: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PALETA.forEach { (hex, nome) ->
            val cor = parseColor(hex)
            // The comparison ignores case, so "#9b6cff" selects Roxo. A colour not in PALETA
            // leaves every dot unselected.
            val escolhida = hex.equals(atual, ignoreCase = true)
            // The low damping ratio makes the dot overshoot briefly when selection changes.
            // Unselected dots settle at 0.78, about 34dp of the 44dp circle.
            val escala by animateFloatAsState(
                if (escolhida) 1f else 0.78f,
                spring(dampingRatio = 0.5f, stiffness = 500f),
                label = "cor",
            )
            // The fixed 52dp outer box is the touch target. Scaling the inner circle in
            // graphicsLayer changes only drawing, so the row never reflows as dots grow or shrink.
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .clickable(onClickLabel = nome, role = Role.RadioButton) { onEscolher(hex) },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(44.dp)
                        .graphicsLayer {
                            scaleX = escala
                            scaleY = escala
                        }
                        .clip(CircleShape)
                        .background(cor)
                        .border(2.dp, if (escolhida) Color.White else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (escolhida) {
                        // The colour name is repeated in the description so screen readers
                        // announce which dot is selected.
                        Icon(Icons.Rounded.Check, "$nome (escolhida)", Modifier.size(22.dp), tint = textoSobre(cor))
                    }
                }
            }
        }
    }
}

/** Capa de um jogo para marcar como favorito; a selecionada ganha borda e visto no acento. */
@Composable
internal fun CapaEscolha(jogo: GameSummary, selecionado: Boolean, accent: Color, onAplicar: () -> Unit) {
    // A width of 100dp with the 2:3 cover below gives a 150dp tall image.
    Column(
        Modifier
            .width(100.dp)
            .clip(Radius.md)
            .clickable(role = Role.RadioButton, onClick = onAplicar),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(Radius.md)
                .border(2.dp, if (selecionado) accent else C.line, Radius.md),
        ) {
            NetImage(jogo.coverUrl, Modifier.fillMaxSize(), contentDescription = jogo.title)
            if (selecionado) {
                // The dim layer is declared after the image and before the icon, so it darkens the
                // cover underneath the check mark.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                Icon(Icons.Rounded.CheckCircle, contentDescription = "Escolhido",
                    Modifier.align(Alignment.Center).size(34.dp), tint = accent)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Up to two lines, so longer titles wrap once before being cut with an ellipsis.
        Text(
            text = jogo.title,
            style = T.small.copy(
                color = if (selecionado) C.fg else C.muted,
                fontSize = 12.sp,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
