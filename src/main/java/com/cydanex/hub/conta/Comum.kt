package com.cydanex.hub.conta

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.Subscription
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.T
import java.util.concurrent.CancellationException

/** Texto completo do aviso de vazamento das versões beta e alpha. */
internal const val AVISO_VAZAMENTO_PADRAO =
    "As versões BETA e ALPHA são exclusivas para assinantes.\n\n" +
        "Quem vazar um APK beta ou alpha perde a assinatura, sem reembolso.\n\n" +
        "Cada APK beta ou alpha sai com um selo próprio do usuário, gravado dentro do arquivo. " +
        "Esse selo não sai e identifica de quem era o APK que foi parar na internet."

/** Cor escura pra texto e ícones sobre fundos claros. */
internal val Escuro = Color(0xFF0B0A18)

/** Cor de texto sobre o cartão de cada plano: escura no rank 3 e do 5 em diante, branca nos demais. */
internal fun corSobrePlano(rank: Int): Color = if (rank >= 5 || rank == 3) Escuro else Color.White

/** Confere o formato do e-mail (sem os espaços das pontas) com o padrão de e-mail do Android. */
internal fun emailValido(email: String): Boolean =
    Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

/** Nome de usuário: letras minúsculas, números e "_", 3 a 20 caracteres. */
internal val USERNAME_REGEX = Regex("^[a-z0-9_]{3,20}$")

/** Assinatura vigente: status "active" e rank pago (maior que 0). */
internal fun Subscription?.ativa(): Boolean =
    this != null && status == "active" && rank > 0

/** Igual a runCatching, mas NÃO engole CancellationException: o cancelamento da coroutine sobe em vez de virar uma falha comum. */
internal suspend inline fun <R> tentar(crossinline block: suspend () -> R): Result<R> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // This catch must stay before the Throwable one, which would also match. Rethrowing lets
        // cancellation reach the parent scope instead of arriving as a failure the caller handles
        // like an ordinary error.
        throw e
    } catch (e: Throwable) {
        // Every other Throwable, Errors included, comes back as a failure value instead of
        // propagating.
        Result.failure(e)
    }

/** Navega pra uma aba da bottom nav sem empilhar: volta pro início do grafo salvando/restaurando o estado de cada tela. */
internal fun NavHostController.irParaAba(route: String) {
    navigate(route) {
        // Popping to the start destination keeps the back stack at the start screen plus one tab.
        // saveState keeps the popped tab's state so it can be restored later.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Reselecting the current tab does not push a second copy of it.
        launchSingleTop = true
        // This brings back the state saved when this tab was last popped.
        restoreState = true
    }
}

/** Abre uma URL no navegador do sistema, com toast de erro em vez de crashar se não der pra abrir. */
internal fun Context.abrirLink(url: String) {
    try {
        // NEW_TASK lets this run from a Context that is not an Activity. Uri.parse does not
        // validate the URL, so a bad URL or one no app can handle fails here.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Any failure, including having no app for the URL, ends in this toast instead of a crash.
        Shadow.toast("Não foi possível abrir o link.")
    }
}

/** Copia o texto pra área de transferência e confirma com um toast "[aviso]".
 * Se o ClipboardManager não estiver disponível, avisa que não copiou em vez de fingir que deu certo. */
internal fun Context.copiarTexto(rotulo: String, texto: String, aviso: String) {
    // as? gives null instead of throwing when the service is missing or of another type.
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (cm == null) { Shadow.toast("Não foi possível copiar."); return }
    // rotulo is the label of the clip; only texto is the copied content.
    cm.setPrimaryClip(ClipData.newPlainText(rotulo, texto))
    Shadow.toast(aviso)
}

/**
 * Limitador de LARGURA do app: centraliza o conteúdo sempre e limita o máximo a [larguraMax] (no celular a tela é menor que isso, então ocupa tudo; no tablet/monitor fica numa fatia central legível).
 */
@Composable
internal fun Largura(
    modifier: Modifier = Modifier,
    larguraMax: Dp = 720.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer Box takes the full width so the capped column can be centred inside it. TopCenter
    // keeps that column at the top.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxWidth so the fill is capped. A 1280dp screen gets a centred
        // 720dp column, while a 360dp phone uses all 360dp.
        Column(
            modifier = Modifier
                .widthIn(max = larguraMax)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Caixa de ERRO vermelha que aparece/some se ANIMANDO (AnimatedVisibility) em vez de aparecer e sumir cru.
 * Guarda a última mensagem pra ainda mostrá-la durante o fade-out, depois que o erro já virou null.
 */
@Composable
internal fun ErroBox(mensagem: String?, modifier: Modifier = Modifier) {
    // It starts empty, but it is only shown once a non-null message has been stored.
    var ultimo by remember { mutableStateOf("") }
    // This runs on every composition that has a message. When the message turns null, the last
    // text stays here so the exit animation still has something to show.
    mensagem?.let { ultimo = it }
    AnimatedVisibility(visible = mensagem != null, modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.md)
                .background(C.danger.copy(alpha = .12f))
                .border(1.dp, C.danger.copy(alpha = .5f), Radius.md)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Rounded.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = C.danger,
            )
            // This reads ultimo, not mensagem, because mensagem may already be null while the box
            // fades out.
            Text(
                ultimo,
                modifier = Modifier.weight(1f),
                style = T.small.copy(color = C.fg),
            )
        }
    }
}

/** Faixa com ícone e texto, com fundo e borda na [cor] translúcida. */
@Composable
internal fun Faixa(text: String, icon: ImageVector, cor: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().clip(Radius.md)
            .background(cor.copy(alpha = .1f)).border(1.dp, cor.copy(alpha = .45f), Radius.md)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the text beside it carries the meaning for screen readers.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = cor)
        Text(text, modifier = Modifier.weight(1f), style = T.small.copy(color = C.fg))
    }
}

/**
 * Faixa clicável com o pagamento pra quem mora fora do Brasil: PayPal ou cartão internacional, em português e inglês.
 */
@Composable
internal fun FaixaIntl(onClick: () -> Unit, modifier: Modifier = Modifier, foraDoBrasil: Boolean = false) {
    // clickable comes after clip and before padding. The padded area is part of the tap target,
    // and the ripple keeps the rounded corners.
    Row(
        modifier = modifier.fillMaxWidth().clip(Radius.md)
            .background(C.accent2.copy(alpha = .12f))
            .border(1.dp, C.accent2.copy(alpha = .6f), Radius.md)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = Icons.Rounded.Public, contentDescription = null, modifier = Modifier.size(26.dp), tint = C.accent2)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // foraDoBrasil switches both lines together: PayPal when true, international card when
            // false.
            Text(
                if (foraDoBrasil) "Mora fora do Brasil? Pague com PayPal" else "Mora fora do Brasil? Pague com cartão internacional",
                style = T.small.copy(color = C.fg, fontWeight = FontWeight.SemiBold),
            )
            Text(
                if (foraDoBrasil) "Outside Brazil? Pay with PayPal." else "Outside Brazil? Pay with an international card.",
                style = T.small,
            )
        }
        Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(22.dp), tint = C.accent2)
    }
}

/**
 * AVISO DE VAZAMENTO. Texto curto + (opcional) "Ler o aviso completo".
 * O link só aparece quando `onLerAviso` não é null.
 */
@Composable
internal fun AvisoVazamento(modifier: Modifier = Modifier, onLerAviso: (() -> Unit)? = null) {
    Row(
        modifier = modifier.fillMaxWidth().clip(Radius.md)
            .background(C.warn.copy(alpha = .1f))
            .border(1.dp, C.warn.copy(alpha = .55f), Radius.md)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(imageVector = Icons.Rounded.WarningAmber, contentDescription = null, modifier = Modifier.size(24.dp), tint = C.warn)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("AVISO DE VAZAMENTO", style = T.eyebrow.copy(color = C.warn))
            Spacer(Modifier.height(4.dp))
            Text(
                "Quem vazar versão beta ou alpha perde a assinatura, sem reembolso. " +
                    "Cada APK sai com um selo só seu, que mostra quem vazou.",
                style = T.small.copy(color = C.fg),
            )
            // heightIn of 40dp plus the vertical padding gives the link a larger tap area than the
            // text alone.
            onLerAviso?.let { onLer ->
                Text(
                    "Ler o aviso completo",
                    modifier = Modifier.padding(top = 2.dp)
                        .clip(Radius.sm)
                        .clickable(role = Role.Button, onClick = onLer)
                        .heightIn(min = 40.dp)
                        .padding(vertical = 10.dp),
                    style = T.label.copy(color = C.warn),
                )
            }
        }
    }
}

/**
 * Caixa de aceite (checkbox). A linha inteira é o alvo de toque (toggleable), com `role = Checkbox` real pro TalkBack anunciar marcado/desmarcado.
 */
@Composable
internal fun CaixaAceite(
    marcado: Boolean,
    onChange: (Boolean) -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    cor: Color = C.warn,
) {
    // The damping ratio of 0.5 makes t overshoot past 1 before settling, so the check mark pops
    // slightly larger than full size. Scale and alpha both follow t.
    val t = animateFloatAsState(
        if (marcado) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 600f),
        label = "aceite",
    )
    // clip comes before toggleable so the ripple follows the rounded corners. Tapping anywhere on
    // the row calls onChange with the opposite of marcado.
    Row(
        modifier = modifier.fillMaxWidth().clip(Radius.md)
            .toggleable(value = marcado, role = Role.Checkbox, onValueChange = onChange)
            .heightIn(min = 52.dp) // alvo de toque folgado, acima dos 48dp mínimos
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(26.dp).clip(RoundedCornerShape(8.dp))
                .background(if (marcado) cor else Color.Transparent)
                .border(2.dp, if (marcado) cor else C.line2, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is always composed. When unchecked, t is 0 and hides it, so the box layout
            // never changes size.
            Icon(
                imageVector = Icons.Rounded.Check, contentDescription = null,
                modifier = Modifier.size(18.dp).graphicsLayer { scaleX = t.value; scaleY = t.value; alpha = t.value },
                tint = Escuro, // ícone escuro sobre a cor de fundo da caixa marcada
            )
        }
        // Estilo do corpo com o tamanho e a altura de linha do texto pequeno.
        Text(
            text, modifier = Modifier.weight(1f),
            style = T.body.copy(
                fontSize = T.small.fontSize,
                lineHeight = T.small.lineHeight,
            ),
        )
    }
}

/**
 * Dialog do app: painel arredondado com a borda fina, scroll para o texto não estourar em tela pequena, ícone opcional num círculo
 * e o título acima do conteúdo, tudo alinhado à esquerda.
 */
@Composable
internal fun ShadowDialog(
    onDismiss: () -> Unit,
    title: String,
    icon: ImageVector? = null,
    iconTint: Color = C.accent,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismiss fires on a back press and, by default, on a tap outside the panel.
    Dialog(onDismissRequest = onDismiss) {
        // clip, background and border come before verticalScroll, so the frame stays fixed while
        // the content scrolls. padding comes after it, so the 20dp scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.lg)
                .background(C.panel)
                .border(1.dp, C.line2, Radius.lg)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The icon and its 12dp spacer appear together. Without an icon, the title starts at
            // the top.
            if (icon != null) {
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(iconTint.copy(alpha = .16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = iconTint)
                }
                Spacer(Modifier.height(12.dp))
            }
            Text(title, style = T.h2)
            Spacer(Modifier.height(10.dp))
            // content runs in this Column's scope, so the caller's children stack under the title
            // with the same left alignment.
            content()
        }
    }
}

/** Ícone centralizado num círculo com a mesma cor, translúcida, ao fundo. */
@Composable
internal fun IconeRedondo(icon: ImageVector, cor: Color, modifier: Modifier = Modifier, tamanho: Dp = 40.dp) {
    Box(
        modifier = modifier.size(tamanho).clip(CircleShape).background(cor.copy(alpha = .16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 55% of the circle, so the default 40dp gives a 22dp icon.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(tamanho * .55f), tint = cor)
    }
}

/** Texto de rodapé, centralizado e no estilo pequeno. */
@Composable
internal fun Rodape(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.fillMaxWidth(),
        style = T.small,
        textAlign = TextAlign.Center,
    )
}
