/*
 * Shows the signed-in user's bug reports as a list of expandable cards. MeusBugsScreen reads the
 * session user. Without one, it shows a sign-in prompt and stops. Otherwise it loads the reports
 * through Shadow.api.myBugs, sorts them newest first and hands the result to AsyncContent, which
 * draws either an empty state or a LazyColumn of CartaoRelato cards. Each card keeps its own
 * expanded flag, which lifts the line limits and reveals the photo and device text. statusBug
 * turns the status string into a label and a color, and Anexado draws one attachment marker.
 */
package com.cydanex.hub.loja

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.BugReport
import com.cydanex.hub.core.ui.AsyncContent
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.rememberAsync

/** Rótulo + cor do status de um relato. */
fun statusBug(status: String): Pair<String, Color> = when (status) {
    "analisando" -> "Analisando" to C.accent2
    "corrigido" -> "Corrigido" to C.ok
    "fechado" -> "Fechado" to C.muted
    else -> "Aberto" to C.warn
}

@Composable
fun MeusBugsScreen(nav: NavHostController) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // sign-in and sign-out changes reach this screen while it is visible.
    val user by Shadow.session.user.collectAsStateWithLifecycle()

    ShadowScreen {
        if (user == null) {
            PrecisaEntrar(
                nav, "Meus relatos",
                "Entre para ver os bugs que você relatou e as respostas.",
            )
            // Returning from the ShadowScreen lambda leaves the rest of it uncomposed, so no
            // reports are requested while nobody is signed in.
            return@ShadowScreen
        }

        val tela = rememberTela()
        // The load runs with the current user id as its key. sortedByDescending is stable, so
        // reports with equal createdAt keep the order the API returned.
        val async = rememberAsync(user?.id) {
            // Mais recente no topo.
            Shadow.api.myBugs().sortedByDescending { it.createdAt }
        }

        Column(Modifier.fillMaxSize().lateraisSeguras()) {
            TopBar("Meus relatos", onBack = { nav.popBackStack() })

            AsyncContent(async) { lista ->
                if (lista.isEmpty()) {
                    Box(
                        Modifier.fillMaxSize().navigationBarsPadding(),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyState(
                            title = "Nenhum relato ainda",
                            message = "Achou um problema em algum jogo? Abra a página dele e toque em \"Reportar problema\".",
                            action = "Ir para a loja",
                            onAction = { nav.irParaAba("loja") },
                        )
                    }
                    // An empty list shows only the centered EmptyState, which offers a jump to the
                    // "loja" tab; the LazyColumn below is skipped.
                    return@AsyncContent
                }

                // The horizontal padding is tela.side plus 16 dp on each edge, so a side of 24 dp
                // gives 40 dp on the left and 40 dp on the right.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = tela.side + 16.dp,
                        end = tela.side + 16.dp,
                        top = 4.dp,
                        bottom = 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by report id keeps each card's saved expanded state attached to its
                    // report when the list changes. LazyColumn rejects duplicate keys, so ids must
                    // be unique within the list.
                    items(lista, key = { it.id }) { bug -> CartaoRelato(bug) }
                    // The trailing spacer adds 24 dp of scroll room after the 12 dp gap, on top of
                    // the 24 dp bottom content padding.
                    item(key = "fim") { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/**
 * Draws one report card that toggles between collapsed and expanded on tap. rememberSaveable keyed
 * on bug.id keeps the flag across recreation and resets it when the card shows a different id.
 */
@Composable
private fun CartaoRelato(bug: BugReport) {
    // Clicar abre o detalhe.
    var aberto by rememberSaveable(bug.id) { mutableStateOf(false) }
    // Any status other than the three known ones, including an empty string, shows as "Aberto" in
    // the warn color.
    val (rotulo, cor) = statusBug(bug.status)

    // animateContentSize animates the height change when expanding lifts the line limits and adds
    // the photo and device blocks.
    GlassCard(
        Modifier.fillMaxWidth().animateContentSize(),
        onClick = { aberto = !aberto },
        shape = Radius.md,
        padding = PaddingValues(14.dp),
    ) {
        // ---- Topo: status + data.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Pill(rotulo, color = cor)
            // The weighted spacer takes the leftover width, which pushes the date to the right
            // edge of the row.
            Spacer(Modifier.weight(1f))
            Text(
                Fmt.ago(bug.createdAt),
                maxLines = 1,
                style = T.small.copy(fontSize = 12.sp),
            )
        }

        Spacer(Modifier.height(10.dp))

        // ---- Título.
        Text(
            bug.title,
            style = T.h3,
            maxLines = if (aberto) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )

        // ---- Contexto: jogo + versão (se informados).
        val contexto = listOfNotNull(
            bug.gameTitle.takeIf { it.isNotBlank() },
            bug.versionName.takeIf { it.isNotBlank() }?.let { "v$it" },
        ).joinToString(" · ")
        // With gameTitle "X" and versionName "1.2", contexto is "X · v1.2". If only one is set, no
        // separator is added. If both are blank, the string is empty and this block, with its
        // spacer, is skipped.
        if (contexto.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(
                contexto,
                style = T.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.height(8.dp))

        // ---- Descrição (limitada quando fechado).
        Text(
            bug.description,
            style = T.body.copy(
                fontSize = 14.sp,
                color = C.fg.copy(alpha = 0.88f),
                lineHeight = 20.sp,
            ),
            maxLines = if (aberto) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
        )

        // ---- Foto do relato (visível só aberto, em Fit).
        if (aberto && !bug.screenshotUrl.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            // The photo appears only when the card is expanded. ContentScale.Fit with a 220 dp
            // height cap shows the whole image scaled down instead of cropping it.
            NetImage(
                url = bug.screenshotUrl,
                contentDescription = "Foto enviada com o relato",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .clip(Radius.sm)
                    .border(1.dp, C.line2, Radius.sm),
            )
        }

        // ---- Device (só aberto).
        if (aberto && bug.device.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                bug.device,
                style = T.mono.copy(
                    fontSize = 11.sp,
                    color = C.dim,
                    lineHeight = 16.sp,
                ),
            )
        }

        // ---- Anexos (log/print), se houver.
        if (bug.hasLog || !bug.screenshotUrl.isNullOrBlank()) {
            // This row also shows while the card is collapsed, so it is the only sign of a photo
            // until the card is tapped open.
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (bug.hasLog) {
                    Anexado(Icons.Rounded.Description, "Log anexado")
                }
                if (!bug.screenshotUrl.isNullOrBlank()) {
                    Anexado(Icons.Rounded.Image, "Foto anexada")
                }
            }
        }

        // ---- Resposta do dev.
        if (!bug.devReply.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            // The reply shows whether the card is collapsed or expanded. The check above
            // guarantees the value is non-null here.
            RespostaDev(bug.devReply!!)
        }
    }
}

/**
 * Draws a 14 dp icon next to a short label, both in the dim color.
 */
@Composable
private fun Anexado(icon: ImageVector, label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon gets no content description because the label beside it already carries the
        // meaning.
        Icon(icon, null, Modifier.size(14.dp), tint = C.dim)
        Text(label, style = T.small.copy(color = C.dim, fontSize = 12.sp))
    }
}
