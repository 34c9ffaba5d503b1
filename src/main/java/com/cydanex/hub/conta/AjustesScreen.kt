/*
 * Builds the settings screen in Compose. The signed-in user streamed from Shadow.session decides
 * whether the first card shows account rows or the sign-in entry, and whether the logout card
 * appears at all. A config loaded once from Shadow.api supplies the WhatsApp channel and the links
 * group. Every row is drawn through Linha and separated by Divisor; a row is tappable and shows a
 * trailing arrow only when it is given an onClick. Boolean flags kept in AjustesScreen decide
 * which dialog is drawn after the screen content. The password dialog checks its fields on every
 * recomposition and submits them through trocarSenha.
 */
package com.cydanex.hub.conta

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.ShieldMoon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.tierStyle
import com.cydanex.hub.core.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only the back arrow here calls nav directly; nav is also passed to the account, notice and
 * logout parts. The dialog flags live in this function so the dialogs drawn after ShadowScreen can
 * read and reset them.
 */
@Composable
fun AjustesScreen(nav: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null user means no session, and that single check switches the first card and hides the
    // logout card.
    val user by Shadow.session.user.collectAsStateWithLifecycle()
    // The config request runs once for this composition. Its data and state feed the WhatsApp row,
    // and the whole holder goes to AjustesLinksColumn.
    val config = rememberAsync { Shadow.api.config() }

    // rememberSaveable restores an open dialog after the activity is recreated. The holder (the S
    // value) is kept next to the delegated var because the holder itself is passed to functions
    // that write it.
    val trocarSenhaS = rememberSaveable { mutableStateOf(false) }
    var trocarSenha by trocarSenhaS
    val confirmarSaidaS = rememberSaveable { mutableStateOf(false) }
    var confirmarSaida by confirmarSaidaS
    // This in-progress flag is kept only in memory, unlike the two dialog flags. While it is true,
    // the logout dialog cannot be dismissed and its Ficar button is disabled.
    val saindoS = remember { mutableStateOf(false) }
    var saindo by saindoS
    // This is computed once. Any exception from the package lookup gives null, and so does a
    // missing versionName; both show as "—". A versionName of "2.4" shows as "v2.4".
    val versao = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
    }

    ShadowScreen {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            TopBar(title = "Ajustes", onBack = { nav.popBackStack() })
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            ) {
                Largura {
                    GlassCard(padding = PaddingValues(0.dp)) {
                        // Sem conta, o grupo mostra só a entrada para Entrar.
                        if (user == null) AjustesContaColumn(user, nav, trocarSenhaS, confirmarSaidaS).run { Content() } else {
                        Linha(
                            icone = Icons.Rounded.Person,
                            titulo = "Conta",
                            texto = user?.username ?: "—",
                        )
                        Divisor()
                        Linha(icone = Icons.Rounded.Email, titulo = "E-mail", texto = user?.email ?: "—")
                        Divisor()
                        Linha(icone = Icons.Rounded.ShieldMoon, titulo = "Plano", texto = user?.planLabel())
                        Divisor()

                        // Comparing with true makes both a null user and a false flag count as no
                        // change needed.
                        val precisaTrocar = user?.mustChangePassword == true
                        // When a change is needed, both the title and the icon turn to the danger
                        // colour, because Linha tints the icon with any colour other than C.fg.
                        Linha(
                            icone = Icons.Rounded.Lock,
                            titulo = "Trocar senha",
                            texto = if (precisaTrocar) "Sua senha provis\u00f3ria precisa ser trocada." else null,
                            cor = if (precisaTrocar) C.danger else C.fg,
                            seta = Icons.Rounded.ChevronRight,
                            onClick = { trocarSenha = true },
                        )
                        }
                    }

                    Spacer(Modifier.height(18.dp))
                    GlassCard(padding = PaddingValues(0.dp)) {
                        // A blank number is treated as absent. Until config data arrives, the row
                        // shows "Carregando…", and "—" when it fails or has no number; without a
                        // number it gets no onClick, so it is neither tappable nor shows the arrow.
                        val whatsapp = config.data?.whatsapp?.trim()?.takeIf { it.isNotEmpty() }
                        // The subtitle shows the trimmed value as configured. AbrirLink normalises
                        // it only when the row is tapped.
                        Linha(
                            icone = Icons.AutoMirrored.Rounded.OpenInNew,
                            titulo = "Canal no WhatsApp",
                            texto = whatsapp ?: if (config.state is Async.Loading) "Carregando…" else "—",
                            onClick = whatsapp?.let { destino -> { AbrirLink.whatsapp(context, destino) } },
                        )
                        Divisor()
                        Linha(
                            icone = Icons.Rounded.Code,
                            titulo = "Vers\u00e3o do app",
                            texto = versao?.let { "v$it" } ?: "—",
                        )
                    }

                    Spacer(Modifier.height(18.dp))
                    GlassCard(padding = PaddingValues(0.dp)) {
                        AjustesLinksColumn(config, context).run { Content() }
                        Divisor()
                        AjustesAvisoColumn(nav).run { Content() }
                    }

                    // The logout card is built only for a signed-in user.
                    if (user != null) {
                    Spacer(Modifier.height(18.dp))
                    GlassCard(padding = PaddingValues(0.dp)) {
                        Linha(
                            icone = Icons.AutoMirrored.Rounded.Logout,
                            titulo = "Sair da conta",
                            texto = "Encerra a sess\u00e3o neste aparelho.",
                            cor = C.danger,
                            onClick = { confirmarSaida = true },
                        )
                    }
                    }
                }
            }
        }
    }

    // Each dialog depends only on its flag, so it stays open across recompositions until its
    // callback clears the flag.
    if (trocarSenha) {
        DialogoSenha(onFechar = { trocarSenha = false })
    }

    if (confirmarSaida) {
        // Taps outside the dialog are ignored while saindo is true, so it cannot close while
        // logout is running.
        ShadowDialog(
            onDismiss = { if (!saindo) confirmarSaida = false },
            title = "Sair da conta?",
            icon = Icons.AutoMirrored.Rounded.Logout,
            iconTint = C.danger,
        ) {
            Text(
                "Voc\u00ea vai precisar do e-mail e da senha para entrar de novo. Seu plano e seu perfil continuam guardados.",
                style = T.bodyMuted,
            )
            Spacer(Modifier.height(18.dp))
            // saindo is set before the coroutine starts, so the spinner and the disabled Ficar
            // button appear at once. sairDaConta receives the state holders rather than their
            // values, so it can write them from the coroutine.
            PrimaryButton(
                text = "Sair",
                loading = saindo,
                gradient = SolidColor(C.danger),
                onClick = {
                    saindo = true
                    scope.launch { sairDaConta(nav, saindoS, confirmarSaidaS) }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            GhostButton(
                text = "Ficar",
                enabled = !saindo,
                onClick = { confirmarSaida = false },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Nome do plano do usuário, o mesmo rótulo do selo do rank. */
private fun User.planLabel(): String = tierStyle(rank).label

/** Abre o canal do WhatsApp da config: um link abre como está; um número vira wa.me. */
internal object AbrirLink {
    /**
     * Any destination starting with "http", including "https", is used unchanged. Otherwise only
     * its digits are kept after the wa.me prefix, so "+12 (34) 5678" becomes 12345678. A value
     * with no digits gives the bare prefix.
     */
    fun whatsapp(ctx: Context, destino: String) =
        ctx.abrirLink(if (destino.startsWith("http")) destino else "https://wa.me/" + destino.filter { it.isDigit() })
}

/**
 * The divider is inset by 16dp, the same horizontal padding Linha uses, so it lines up with the
 * row content.
 */
@Composable
internal fun Divisor() {
    HorizontalDivider(
        Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = C.line,
    )
}

/**
 * This is the shared settings row: an icon, a title, an optional subtitle, and an arrow when
 * tappable. cor colours the title, and the icon too when cor is not the default.
 */
@Composable
internal fun Linha(
    icone: ImageVector,
    titulo: String,
    texto: String?,
    cor: Color = C.fg,
    seta: ImageVector = Icons.Rounded.ChevronRight,
    onClick: (() -> Unit)? = null,
) {
    // clickable comes before padding, so the padded area also takes taps. heightIn comes before
    // padding, so the 60dp minimum includes the 10dp vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the default colour the icon is muted; any other colour, such as C.danger, is
        // applied to the icon as well.
        Icon(
            icone,
            contentDescription = null,
            tint = if (cor == C.fg) C.muted else cor,
            modifier = Modifier.size(22.dp),
        )
        // weight(1f) gives the text the remaining width, which pins the arrow to the end. The
        // subtitle is limited to two lines with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(titulo, style = T.label.copy(color = cor))
            if (texto != null) {
                Text(
                    texto,
                    style = T.small,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing arrow only appears on rows that can be tapped
        if (onClick != null) {
            Icon(seta, contentDescription = null, tint = C.dim, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * The field text, the attempted flag and the error survive recreation. carregando is kept only in
 * memory.
 */
@Composable
private fun DialogoSenha(onFechar: () -> Unit) {
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    val atualS = rememberSaveable { mutableStateOf("") }
    val atual by atualS
    val novaS = rememberSaveable { mutableStateOf("") }
    val nova by novaS
    val repetirS = rememberSaveable { mutableStateOf("") }
    val repetir by repetirS
    val tentouS = rememberSaveable { mutableStateOf(false) }
    val tentou by tentouS
    val carregandoS = remember { mutableStateOf(false) }
    val carregando by carregandoS
    val erroS = rememberSaveable { mutableStateOf<String?>(null) }

    // A message for an empty field appears only after a submit attempt. Errors for length,
    // sameness and mismatch appear as soon as the user types.
    val erroAtual: String? = if (tentou && atual.isEmpty()) "Digite a senha atual." else null
    // The checks run in order, so "abc" reports the length error even if it equals the current
    // password. "abcdefgh" with the same current password reports the sameness error.
    val erroNova: String? = when {
        nova.isEmpty() -> if (tentou) "Crie a senha nova." else null
        nova.length < 8 -> "A senha precisa ter pelo menos 8 caracteres."
        nova == atual -> "A senha nova precisa ser diferente da atual."
        else -> null
    }
    // Any difference from nova counts, so a prefix such as "abcd" against "abcdefgh" already shows
    // the mismatch error.
    val erroRepetir: String? = when {
        repetir.isEmpty() -> if (tentou) "Repita a senha nova." else null
        repetir != nova -> "As senhas n\u00e3o s\u00e3o iguais."
        else -> null
    }

    // valido repeats the same rules without depending on tentou. That is why it can be false while
    // every error is still null, for example with all fields empty before the first attempt.
    val valido = atual.isNotEmpty() && nova.length >= 8 && nova != atual && repetir == nova
    // Pressing Next on the keyboard moves focus to the field below.
    val avancar = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) })
    // Dismissing is ignored while a request is running, so the coroutine's onFechar cannot race
    // with a manual close.
    ShadowDialog(
        onDismiss = { if (!carregando) onFechar() },
        title = "Trocar senha",
        icon = Icons.Rounded.Lock,
    ) {
        // State holders are passed rather than values, so DialogoSenhaConteudo can edit the fields
        // and trigger trocarSenha.
        DialogoSenhaConteudo(
            atualS, erroS, erroAtual, avancar, novaS, erroNova, repetirS, erroRepetir,
            tentouS, valido, scope, onFechar, carregandoS,
        )
    }
}

/** Troca a senha; chamado pelo botão e pela tecla Go de [DialogoSenhaConteudo]. */
internal fun trocarSenha(
    valido: Boolean,
    scope: CoroutineScope,
    tentou: MutableState<Boolean>,
    carregando: MutableState<Boolean>,
    erro: MutableState<String?>,
    onFechar: () -> Unit,
    atual: MutableState<String>,
    nova: MutableState<String>,
) {
    // tentou is set before the guard, so a refused submit still reveals the messages for empty
    // fields.
    tentou.value = true
    // A second tap or Go press while a request is running, or any submit with an invalid form,
    // returns here.
    if (carregando.value || !valido) return
    carregando.value = true
    // The previous server error is cleared so it does not stay visible during the new request.
    erro.value = null
    scope.launch {
        // Cancellation is rethrown, so leaving the dialog's scope stops the request without
        // showing an error. The toast and onFechar run only when changePassword returns without
        // throwing.
        try {
            Shadow.api.changePassword(atual.value, nova.value)
            Shadow.toast("Senha trocada.")
            onFechar()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure keeps the dialog open and shows the message from userMessage.
            erro.value = e.userMessage()
        } finally {
            // The flag is reset on success, on failure and on cancellation, which allows
            // dismissing and submitting again.
            carregando.value = false
        }
    }
}
