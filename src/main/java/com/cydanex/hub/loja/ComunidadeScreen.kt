/*
 * Builds the full-screen community feed for one game and the pieces it reuses: the post card, its
 * like and reply counters, the writing footer, and the delete and report dialogs. ComunidadeScreen
 * creates a view model per game id, collects the session user and holds the draft and the two
 * dialog targets, then passes them into ComunidadeScreenContent. DialogosMural reads the same two
 * targets to decide which dialog to show. A card's menu fills a target, and confirming a dialog
 * closes it before calling vm.apagar or vm.denunciar. LevarAoLogin consumes the view model's
 * irParaLogin flag and opens the "entrar" route.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.Avatar
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TierBadge

/** Limite de caracteres de uma mensagem. */
const val LIMITE_MENSAGEM = 600

/**
 * Maximum length of a report reason, passed as maxLength to the ShadowField in the report dialog.
 */
private const val LIMITE_MOTIVO = 300

/** Tela cheia da comunidade de um jogo. */
@Composable
fun ComunidadeScreen(nav: NavHostController, gameId: String) {
    // The key includes gameId, so each game gets its own view model instance in the same store.
    // The factory lambda runs only when no instance exists yet for that key.
    val vm = viewModel<ComunidadeVm>(key = "comunidade-$gameId") { ComunidadeVm(gameId) }
    // The whole State object is passed on as userState rather than its value. Collection pauses
    // while the lifecycle is below STARTED.
    val user = Shadow.session.user.collectAsStateWithLifecycle()
    // Keyed on the user id, so onShow runs on first composition and again on every id change,
    // including login (null to id) and logout (id to null).
    LaunchedEffect(user.value?.id) { vm.onShow(user.value?.id) }
    LevarAoLogin(nav, vm)
    val tela = rememberTela()
    val lista = rememberLazyListState()
    val escopo = rememberCoroutineScope()
    // The draft is saveable and survives configuration changes. It is cleared only in the success
    // callback of vm.enviar, so a refused send keeps the text.
    val rascunho = rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the draft: an open delete or report target is not restored after the
    // activity is recreated.
    val paraApagar = remember { mutableStateOf<CommunityPost?>(null) }
    val paraDenunciar = remember { mutableStateOf<CommunityPost?>(null) }

    // Recomputed on every recomposition of this screen from the view model's current items.
    val posts = ComunidadeMemoria.emDia(vm.items)
    // This is null when no cached details exist for this gameId. The title is then passed on as an
    // empty string.
    val titulo = LojaCache.details[gameId]?.title

    ShadowScreen {
        ComunidadeScreenContent(
            nav = nav,
            vm = vm,
            textoState = rascunho,
            scope = escopo,
            listState = lista,
            tela = tela,
            visiveis = posts,
            titulo = titulo ?: "",
            paraApagarState = paraApagar,
            paraDenunciarState = paraDenunciar,
            userState = user,
        )
    }

    // Rendered after the screen content. Both dialog targets are read here, and fechar clears both
    // at once, whichever dialog was open.
    DialogosMural(
        vm = vm,
        paraApagar = paraApagar.value,
        paraDenunciar = paraDenunciar.value,
        fechar = { paraApagar.value = null; paraDenunciar.value = null }
    )
}

/** Quando o mural pede login, leva o visitante à tela de entrar. */
@Composable
fun LevarAoLogin(nav: NavHostController, vm: MuralVm) {
    // Keyed on the flag value. Resetting it to false changes the key, so the effect restarts and
    // returns at the early exit instead of navigating twice.
    LaunchedEffect(vm.irParaLogin) {
        if (!vm.irParaLogin) return@LaunchedEffect
        // The flag is cleared before navigating so that coming back to this screen does not find
        // it still true and send the visitor to login again.
        vm.irParaLogin = false
        nav.abrir("entrar")
    }
}

/**
 * Zero gets its own sentence and one gets the singular form. Every other value, including
 * negatives, uses the plural with fmtInt. For example, 5 gives fmtInt(5) followed by " mensagens".
 */
fun fmtMensagens(total: Int): String = when (total) {
    0 -> "Nenhuma mensagem ainda"
    1 -> "1 mensagem"
    else -> "${fmtInt(total)} mensagens"
}

/**
 * This has no zero case, so 0 takes the plural branch, the same as any count other than 1.
 */
fun fmtRespostas(total: Int): String =
    if (total == 1) "1 resposta" else "${fmtInt(total)} respostas"

/**
 * Renders one post. Each interaction exists only when its callback is non-null: the card tap
 * (onAbrir), the author tap (onAutor), the like (onCurtir) and the menu actions. The post's mine
 * and official flags further restrict delete and report.
 */
@Composable
fun MensagemCard(
    post: CommunityPost,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    mostrarRespostas: Boolean = true,
    onAbrir: (() -> Unit)? = null,
    onAutor: (() -> Unit)? = null,
    onCurtir: (() -> Unit)? = null,
    onApagar: (() -> Unit)? = null,
    onDenunciar: (() -> Unit)? = null
) {
    // Cor da borda: fixada, oficial, própria ou comum.
    val borda = when {
        // Order sets precedence: pinned beats official, which beats mine. A post that is both
        // pinned and mine gets the gold border.
        post.pinned -> C.gold.copy(alpha = 0.45f)
        post.official -> C.accent.copy(alpha = 0.5f)
        post.mine -> C.accent.copy(alpha = 0.35f)
        else -> C.line
    }
    // Falls back from display name to username, then to "Usuário" when both are blank.
    val nome = post.author.displayName.ifBlank { post.author.username.ifBlank { "Usuário" } }
    // The profile is reachable only with a callback and a non-empty author id. Otherwise the
    // avatar and name are not clickable.
    val abrePerfil = onAutor != null && post.author.id.isNotEmpty()
    // Only the author's own posts can be deleted. Only posts that are neither the viewer's own nor
    // official can be reported.
    val podeApagar = post.mine && onApagar != null
    val podeDenunciar = !post.mine && !post.official && onDenunciar != null

    GlassCard(
        modifier.fillMaxWidth(),
        onAbrir,
        Radius.md,
        PaddingValues(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 6.dp),
        borda
    ) {
        if (post.pinned) {
            Pill("Fixada", Modifier, C.gold, Icons.Rounded.PushPin)
            Spacer(Modifier.height(8.dp))
        }
        // The !! holds because abrePerfil is true only when onAutor is non-null.
        val verPerfil = if (abrePerfil) {
            // The same modifier goes on both the avatar box and the name, so either one opens the
            // profile.
            Modifier.clickable(onClickLabel = "Ver o perfil", role = Role.Button, onClick = onAutor!!)
        } else {
            Modifier
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The outer box is 44dp around a 38dp image, giving a tap area larger than the visible
            // avatar.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .then(verPerfil),
                contentAlignment = Alignment.Center
            ) {
                // Official posts show the mascot instead of the author's avatar, and a brand pill
                // instead of the rank badge.
                if (post.official) {
                    Box(
                        Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(C.accent.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Mascot(Modifier, 30.dp)
                    }
                } else {
                    Avatar(post.author.avatarUrl, nome, 38.dp, rank = post.author.rank)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Weight without fill lets a long name shrink and ellipsize so the badge
                    // beside it stays visible. A short name does not stretch.
                    Text(
                        nome,
                        modifier = Modifier.weight(1f, fill = false).then(verPerfil),
                        style = T.label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    if (post.official) {
                        Pill("Shadow Ports", Modifier, C.accent, Icons.Rounded.Verified)
                    } else if (post.author.rank >= 1) {
                        TierBadge(post.author.rank)
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    Fmt.ago(post.createdAt),
                    style = T.small.copy(fontSize = 12.sp),
                    maxLines = 1
                )
            }
            // With neither menu action available, an 8dp spacer replaces the menu button to keep
            // the right edge spacing.
            if (!podeApagar && !podeDenunciar) {
                Spacer(Modifier.width(8.dp))
            } else {
                // Menu state lives inside this branch, so it is dropped if both actions become
                // unavailable and the branch leaves composition.
                var menu by remember { mutableStateOf(false) }
                Box {
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .clickable(role = Role.Button) { menu = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Rounded.MoreVert,
                            "Mais opções",
                            Modifier.size(20.dp),
                            C.muted
                        )
                    }
                    DropdownMenu(
                        expanded = menu,
                        onDismissRequest = { menu = false },
                        containerColor = C.panelHi
                    ) {
                        if (podeApagar) {
                            DropdownMenuItem(
                                text = { Text("Apagar") },
                                onClick = { menu = false; onApagar?.invoke() }
                            )
                        }
                        if (podeDenunciar) {
                            DropdownMenuItem(
                                text = { Text("Denunciar") },
                                onClick = { menu = false; onDenunciar?.invoke() }
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // With the default Int.MAX_VALUE the full text shows. Callers passing a smaller value get
        // an ellipsized preview.
        Text(
            post.text,
            modifier = Modifier.padding(end = 8.dp),
            style = T.body.copy(fontSize = 14.sp, lineHeight = 21.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines
        )
        Spacer(Modifier.height(2.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The like count shows even when onCurtir is null. The counter is then simply not
            // clickable. The icon, colour and label all switch on likedByMe.
            Contador(
                if (post.likedByMe) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                fmtInt(post.likes),
                if (post.likedByMe) C.hot else C.muted,
                if (post.likedByMe) "Tirar a curtida" else "Curtir",
                onCurtir,
                Modifier.offset8()
            )
            // Reply counts appear only on top-level posts. The label is the formatted count when
            // there are replies. With zero replies it is "Responder" if the card can be opened,
            // else "0". For example, replyCount 1 gives "1 resposta".
            if (mostrarRespostas && post.parentId == null) {
                Contador(
                    Icons.Rounded.ChatBubbleOutline,
                    if (post.replyCount > 0) {
                        fmtRespostas(post.replyCount)
                    } else if (onAbrir != null) {
                        "Responder"
                    } else {
                        "0"
                    },
                    C.muted,
                    "Ver as respostas",
                    onAbrir
                )
            }
        }
    }
}

/** Desloca o conteúdo 8 dp para a esquerda. */
private fun Modifier.offset8(): Modifier = graphicsLayer {
    // A graphics-layer translation moves only the drawing, not the layout, so neighbours keep
    // their positions. It pulls the first counter left by the width of Contador's 8dp horizontal
    // padding.
    translationX = -8.dp.toPx()
}

@Composable
private fun Contador(
    icone: ImageVector,
    texto: String,
    cor: Color,
    descricao: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. The clip comes before clickable, so the press ripple is
    // pill-shaped. Padding comes after clickable, so the padded area is part of the tap target.
    // The minimum height keeps the row at least 44dp tall.
    Row(
        modifier
            .heightIn(min = 44.dp)
            .clip(Radius.pill)
            .then(
                if (onClick != null) Modifier.clickable(onClickLabel = descricao, role = Role.Button, onClick = onClick)
                else Modifier
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // descricao serves as both the icon's content description and the click label.
        Icon(icone, descricao, Modifier.size(18.dp), cor)
        Text(texto, style = T.small.copy(color = cor), maxLines = 1)
    }
}

/** Rodapé para escrever: visitante vê o botão de entrar, silenciado só lê. */
@Composable
internal fun RodapeEscrever(
    user: User?,
    texto: String,
    onTexto: (String) -> Unit,
    dica: String,
    enviando: Boolean,
    onEnviar: () -> Unit,
    onEntrar: () -> Unit,
    recuo: Dp
) {
    // recuo is added to the 12dp horizontal padding on each side. For example, recuo 8.dp gives
    // 20dp left and right.
    Column(
        Modifier
            .fillMaxWidth()
            .background(C.bg2.copy(alpha = 0.97f))
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp + recuo, vertical = 10.dp)
        ) {
            // A null user is checked first, so a visitor sees the login button even when
            // ComunidadeMemoria.silenciado is true.
            when {
                user == null -> {
                    Text(
                        "Para escrever, curtir e responder você precisa estar na sua conta.",
                        style = T.small
                    )
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton(
                        text = "Entrar para participar",
                        onClick = onEntrar,
                        modifier = Modifier.fillMaxWidth(),
                        height = 46.dp
                    )
                }

                ComunidadeMemoria.silenciado -> {
                    // Quem está silenciado pode ler, mas não escrever.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            Icons.Rounded.Block,
                            null,
                            Modifier.size(20.dp),
                            C.warn
                        )
                        Text(
                            "A sua conta está silenciada na comunidade. Você pode ler, mas não pode escrever por enquanto.",
                            modifier = Modifier.weight(1f),
                            style = T.small.copy(color = C.fg)
                        )
                    }
                }

                else -> {
                    // Sending needs non-blank text and no send in progress. Whitespace-only text
                    // keeps the button disabled.
                    val pode = texto.isNotBlank() && !enviando
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        @Suppress("DEPRECATION")
                        OutlinedTextField(
                            value = texto,
                            onValueChange = { onTexto(it.take(LIMITE_MENSAGEM)) },
                            modifier = Modifier.weight(1f),
                            enabled = !enviando,
                            textStyle = T.body,
                            placeholder = {
                                Text(
                                    dica,
                                    color = C.dim,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = C.fg,
                                unfocusedTextColor = C.fg,
                                disabledTextColor = C.muted,
                                focusedContainerColor = C.panel.copy(alpha = 0.8f),
                                unfocusedContainerColor = C.panel.copy(alpha = 0.6f),
                                disabledContainerColor = C.panel.copy(alpha = 0.4f),
                                cursorColor = C.accent,
                                focusedBorderColor = C.accent,
                                unfocusedBorderColor = C.line2,
                                disabledBorderColor = C.line
                            ),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            maxLines = 5,
                            shape = Radius.md
                        )
                        // While sending, the click is disabled but alpha stays at 1 so the spinner
                        // is fully visible. The 0.45 dimming applies only when idle with nothing
                        // sendable.
                        Box(
                            Modifier
                                .size(56.dp)
                                .graphicsLayer { alpha = if (pode || enviando) 1f else 0.45f }
                                .clip(Radius.md)
                                .background(C.brandBrush)
                                .clickable(enabled = pode, onClickLabel = "Enviar", role = Role.Button, onClick = onEnviar),
                            contentAlignment = Alignment.Center
                        ) {
                            if (enviando) {
                                CircularProgressIndicator(
                                    Modifier.size(22.dp),
                                    color = Color.White,
                                    strokeWidth = 2.5.dp
                                )
                            } else {
                                Icon(
                                    Icons.AutoMirrored.Rounded.Send,
                                    "Enviar",
                                    Modifier.size(22.dp),
                                    Color.White
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Because input is truncated at the limit, the counter turns warn-coloured
                    // only at exactly 600. For example, 599/600 stays dim and 600/600 is warn.
                    Text(
                        "${texto.length}/$LIMITE_MENSAGEM",
                        modifier = Modifier.padding(start = 4.dp),
                        style = T.small.copy(
                            fontSize = 11.sp,
                            color = if (texto.length >= LIMITE_MENSAGEM) {
                                C.warn
                            } else {
                                C.dim
                            }
                        )
                    )
                }
            }
        }
    }
}

// -----------------------------------------------------------------------------------
// Diálogos.
// -----------------------------------------------------------------------------------

@Composable
fun DialogosMural(
    vm: MuralVm,
    paraApagar: CommunityPost?,
    paraDenunciar: CommunityPost?,
    fechar: () -> Unit
) {
    // A post without a parent is a whole message, not a reply. The title and body change with
    // that. The warning about replies appears only for a whole message with replyCount above 0.
    paraApagar?.let { post ->
        val mensagemInteira = post.parentId == null
        AlertDialog(
            onDismissRequest = fechar,
            confirmButton = {
                GhostButton(
                    "Apagar",
                    onClick = { fechar(); vm.apagar(post) },
                    color = C.danger
                )
            },
            dismissButton = { GhostButton("Manter", onClick = fechar) },
            title = {
                Text(
                    if (mensagemInteira) "Apagar a mensagem?" else "Apagar a resposta?",
                    style = T.h2
                )
            },
            text = {
                Text(
                    if (mensagemInteira && post.replyCount > 0) {
                        "A mensagem some da comunidade, junto com as respostas que ela recebeu."
                    } else {
                        "Ela some da comunidade para todo mundo."
                    },
                    style = T.bodyMuted
                )
            },
            shape = Radius.lg,
            containerColor = C.panel
        )
    }

    // The reason resets for each different post id. Closing sets the target to null and removes
    // this block, which also drops the typed reason.
    paraDenunciar?.let { post ->
        var motivo by remember(post.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = fechar,
            confirmButton = {
                GhostButton(
                    "Denunciar",
                    onClick = { fechar(); vm.denunciar(post, motivo) },
                    color = C.warn
                )
            },
            dismissButton = { GhostButton("Cancelar", onClick = fechar) },
            title = { Text("Denunciar a mensagem?", style = T.h2) },
            text = {
                Column {
                    Text(
                        "A mensagem vai para análise do Shadow Ports. Quem escreveu não fica sabendo quem denunciou.",
                        style = T.bodyMuted
                    )
                    Spacer(Modifier.height(12.dp))
                    ShadowField(
                        value = motivo,
                        onValueChange = { motivo = it },
                        label = "Motivo (opcional)",
                        placeholder = "Ofensa, spam, golpe...",
                        singleLine = false,
                        maxLines = 2,
                        maxLength = LIMITE_MOTIVO,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                    )
                }
            },
            shape = Radius.lg,
            containerColor = C.panel
        )
    }
}
