/*
 * Shows a gate screen that a person must confirm before entering the app. The screen has two
 * parts: a scrollable body with the mascot, headings, three warning points drawn by Ponto and an
 * optional expandable full text, and a pinned footer with a checkbox and the enter button. The
 * full text comes from the remote config loaded through rememberAsync, and it appears only when
 * that load succeeds with non-blank text. Two saveable booleans hold all of the UI state. One
 * drives the expandable text, and the other is the only condition that enables the button that
 * calls onEntrar.
 */
package com.cydanex.hub

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.rememberAsync

/**
 * Aviso de vazamento mostrado antes de entrar; o botão de entrada só é liberado após a confirmação.
 * As versões beta/alpha são pessoais e marcadas pela conta; repassá-las quebra a regra.
 */
@Composable
fun PrimeiroAviso(onEntrar: () -> Unit) {
    // Consent flag, and the sole gate on the enter button. rememberSaveable keeps it through
    // configuration changes such as rotation, so a ticked box stays ticked.
    var marcado by rememberSaveable { mutableStateOf(false) }
    // Whether the full text is expanded. It is saved for the same reason, so an open panel stays
    // open after recreation.
    var completo by rememberSaveable { mutableStateOf(false) }
    val config = rememberAsync { Shadow.api.config() }.state
    // Any config state other than Async.Ok, a null field, or a blank string all give null. For
    // example, "   " becomes null, so whitespace-only text hides the toggle exactly as missing
    // config does.
    val textoCompleto = (config as? Async.Ok)?.data?.leakTermsText?.takeIf { it.isNotBlank() }

    ShadowScreen(accent = C.warn) {
        // The status and navigation bar padding keeps both the scroll area and the footer clear of
        // the system bars.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives this column only the height left after the footer is measured, so
            // the checkbox and button stay on screen however long the text grows. widthIn caps the
            // content at 560dp on wide screens. The padding comes after verticalScroll, so it
            // applies inside the scrolling content.
            Column(
                Modifier.weight(1f).widthIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(20.dp))
                Mascot(size = 104.dp)
                Spacer(Modifier.height(10.dp))
                Eyebrow("Antes de entrar", color = C.warn)
                Spacer(Modifier.height(6.dp))
                Text("Aviso de vazamento", style = T.h1, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    "O Shadow Hub é grátis para todo mundo. As versões beta e alpha são de quem " +
                        "assina, e são pessoais.",
                    style = T.bodyMuted, textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(18.dp))
                // clip comes before background so the translucent fill follows the rounded
                // Radius.lg shape. The border is drawn with that same shape so the outline and
                // fill line up.
                Column(
                    Modifier.fillMaxWidth()
                        .clip(Radius.lg)
                        .background(Color(0xFF2A2113).copy(alpha = 0.72f))
                        .border(1.dp, C.warn.copy(alpha = 0.55f), Radius.lg)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Ponto(
                        icon = Icons.Rounded.Fingerprint,
                        titulo = "Cada APK beta ou alpha tem o seu selo",
                        texto = "O arquivo que você baixa sai marcado com a sua conta. O selo fica " +
                            "dentro do APK e mostra de quem ele é."
                    )
                    Ponto(
                        icon = Icons.Rounded.Block,
                        titulo = "Não repasse para ninguém",
                        texto = "Não mande o APK para amigos, grupos, sites ou vídeos. Nem empreste " +
                            "a sua conta."
                    )
                    Ponto(
                        icon = Icons.Rounded.Lock,
                        titulo = "Quem vazar perde a assinatura",
                        texto = "Se uma versão beta ou alpha vazar, o selo mostra quem vazou. A " +
                            "assinatura é cancelada na hora, sem reembolso."
                    )
                }

                // The toggle and the panel exist only when the config supplied usable text.
                if (textoCompleto != null) {
                    Spacer(Modifier.height(6.dp))
                    // The label flips with completo. The padding placed after clickable enlarges
                    // the touch area to the text plus 12dp on every side, and the earlier clip
                    // bounds the ripple to the rounded shape.
                    Text(
                        if (completo) "Esconder o aviso completo" else "Ler o aviso completo",
                        style = T.label.copy(color = C.warn),
                        modifier = Modifier.clip(Radius.sm)
                            .clickable(role = Role.Button) { completo = !completo }
                            .padding(horizontal = 12.dp, vertical = 12.dp)
                    )
                    // Animates the panel in and out when completo changes. The text is composed
                    // only while visible or while its exit animation runs.
                    AnimatedVisibility(visible = completo) {
                        Text(
                            textoCompleto,
                            style = T.small.copy(color = C.muted),
                            modifier = Modifier.fillMaxWidth()
                                .clip(Radius.md)
                                .background(C.panel.copy(alpha = 0.8f))
                                .border(1.dp, C.line, Radius.md)
                                .padding(16.dp)
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // This footer sits outside the scrolling column, so it never scrolls away. widthIn
            // followed by fillMaxWidth makes it as wide as the screen, up to 560dp.
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(top = 6.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The whole row is clickable with Role.Checkbox, so tapping the sentence toggles
                // consent too. Accessibility services report it as a checkbox.
                Row(
                    Modifier.fillMaxWidth().clip(Radius.md)
                        .clickable(role = Role.Checkbox) { marcado = !marcado }
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The Checkbox's own callback writes the same marcado state as the row click.
                    // Either way of tapping leaves a single value that both views read.
                    Checkbox(
                        checked = marcado, onCheckedChange = { marcado = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = C.warn,
                            checkmarkColor = Color(0xFF1A1206),
                            uncheckedColor = C.muted
                        )
                    )
                    Text("Li e entendi o aviso de vazamento.", style = T.body)
                }
                Spacer(Modifier.height(8.dp))
                // The button depends only on marcado, not on the config load. Entry therefore
                // stays possible even when the config fails or the full text is absent. onEntrar
                // is passed through unchanged, so the caller decides what entering does.
                PrimaryButton(
                    "Entrar no Shadow Hub", onClick = onEntrar,
                    modifier = Modifier.fillMaxWidth(), enabled = marcado
                )
            }
        }
    }
}

/**
 * Draws one warning point: an icon in a tinted 40dp circle beside a title and body text. The null
 * contentDescription makes screen readers skip the icon and read only titulo and texto.
 */
@Composable
private fun Ponto(icon: ImageVector, titulo: String, texto: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(C.warn.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon, contentDescription = null,
                tint = C.warn, modifier = Modifier.size(22.dp)
            )
        }
        // weight(1f) gives the text column the width left after the circle and the 14dp gap, so
        // long texts wrap instead of pushing past the card edge.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(titulo, style = T.h3)
            Spacer(Modifier.height(2.dp))
            Text(texto, style = T.bodyMuted)
        }
    }
}
