/*
 * Shows the leak warning for beta and alpha builds and lets a signed-in user accept it.
 * TermosScreen loads the app config and hands it to Termos once it has arrived. Termos shows the
 * warning text from that config, a reminder about the per-account seal, and the date of any
 * earlier acceptance. It then sends the acceptance for the config's terms version. The footer
 * depends on the session user: a signed-out user is sent to the "entrar" route instead of seeing
 * the checkbox.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.ui.AsyncContent
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.userMessage
import kotlinx.coroutines.launch

/** Termos de vazamento (beta/alpha) — sempre re-consulta a versão atual de config. */
@Composable
fun TermosScreen(nav: NavHostController) {
    // The config fetched here supplies both the warning text and the version number that accept()
    // later sends, so both come from the same load.
    val terms = rememberAsync { Shadow.api.config() }
    ShadowScreen(accent = C.warn) {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            TopBar("Aviso de vazamento", onBack = { nav.popBackStack() })
            // Termos is composed only with a loaded AppConfig, so it never has to handle a missing
            // config.
            AsyncContent(terms) { cfg ->
                Termos(nav, cfg)
            }
        }
    }
}

/**
 * Holds the screen's interaction state and sends the acceptance; needs the loaded config and the
 * navigation controller to leave the screen on success.
 */
@Composable
private fun Termos(nav: NavHostController, cfg: AppConfig) {
    // Scope is tied to this composition, so a request still running is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // A null user means signed out, which switches the footer to the sign-in prompt.
    val user by Shadow.session.user.collectAsStateWithLifecycle()
    // The checkbox and error use rememberSaveable so they survive recreation, while busy uses
    // plain remember and goes back to false.
    var ack by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by rememberSaveable { mutableStateOf<String?>(null) }
    // Null when there is no earlier acceptance or no user; when set, it shows the dated banner and
    // relabels the button.
    val aceitoEm = user?.leakTermsAcceptedAt

    // Clears the old error before each attempt so a stale message does not sit beside the spinner.
    fun accept() {
        busy = true
        err = null
        scope.launch {
            // Sends the version from the config shown on screen, so the acceptance matches the
            // terms the user just read.
            tentar { Shadow.api.acceptLeakTerms(cfg.leakTermsVersion) }
                .onSuccess {
                    Shadow.toast("Aviso aceito.")
                    // Leaves the screen after a successful acceptance, returning to whatever
                    // opened it.
                    nav.popBackStack()
                }
                .onFailure { err = it.userMessage() }
            // Sits after both branches, so the spinner stops whether the call succeeded or failed.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The weight gives the scrolling body only the height left after the footer, which keeps
        // the footer pinned and visible.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Caps the readable width at 640dp on wide screens while keeping the content centred
            // by the same helper used for the footer.
            Largura(larguraMax = 640.dp) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Spacer(Modifier.height(8.dp))

                    // Banner de aviso, em destaque.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(Radius.lg)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        C.warn.copy(alpha = 0.16f),
                                        C.panel.copy(alpha = 0.92f),
                                    ),
                                ),
                            )
                            .border(
                                1.5.dp,
                                C.warn.copy(alpha = 0.6f),
                                Radius.lg,
                            )
                            .padding(18.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconeRedondo(
                                Icons.Rounded.WarningAmber,
                                C.warn,
                                tamanho = 52.dp,
                            )
                            Spacer(Modifier.width(14.dp))
                            // Weight lets the heading take the width left after the 52dp icon and
                            // 14dp spacer, so long text wraps instead of pushing the icon off.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "LEIA COM ATENÇÃO",
                                    style = T.eyebrow.copy(
                                        color = C.warn,
                                    ),
                                )
                                Text(
                                    "Versões beta e alpha são só suas",
                                    style = T.h2,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    // Falls back to the bundled warning when the server text is empty or only
                    // whitespace.
                    Text(
                        cfg.leakTermsText.ifBlank { AVISO_VAZAMENTO_PADRAO },
                        style = T.body,
                    )

                    Spacer(Modifier.height(12.dp))
                    // Lembrete sobre o watermark por usuário.
                    Faixa(
                        "Cada APK beta ou alpha leva um selo com a sua conta. O selo não" +
                            " sai do arquivo e mostra de quem ele era.",
                        icon = Icons.Rounded.Fingerprint,
                        cor = C.danger,
                    )

                    // Estado do aceite (se já houve).
                    aceitoEm?.let { acceptedAt ->
                        Spacer(Modifier.height(12.dp))
                        // Formats the stored acceptance time with the shared date formatter, so
                        // the user sees when they last agreed.
                        Faixa(
                            "Você aceitou este aviso em ${Fmt.date(acceptedAt)}.",
                            icon = Icons.Rounded.CheckCircle,
                            cor = C.ok,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }

        // Rodapé de ação fixa.
        Largura(
            Modifier.background(C.bg.copy(alpha = 0.92f)),
            640.dp,
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // A signed-out user cannot accept, so a sign-in button replaces the checkbox and
                // accept button.
                if (user == null) {
                    Text(
                        "Entre na sua conta para aceitar o aviso.",
                        style = T.small,
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton(
                        "Entrar",
                        { nav.navigate("entrar") },
                        Modifier.fillMaxWidth(),
                    )
                } else {
                    // The checkbox writes straight into ack, and ack gates the accept button
                    // below.
                    CaixaAceite(
                        ack,
                        { ack = it },
                        "Li e aceito: se eu vazar uma versão beta ou alpha, perco a" +
                            " assinatura sem reembolso.",
                    )
                    // Shows the last failure message; it is null until a request fails and is
                    // cleared when a new attempt starts.
                    ErroBox(err, Modifier.padding(vertical = 8.dp))
                    // Enabled only after the box is ticked; the label becomes "Aceitar de novo"
                    // when an earlier acceptance date exists, and a new press records the current
                    // version again.
                    PrimaryButton(
                        if (aceitoEm != null) "Aceitar de novo" else "Aceitar",
                        { accept() },
                        Modifier.fillMaxWidth(),
                        enabled = ack,
                        loading = busy,
                        gradient =
                            androidx.compose.ui.graphics.Brush.horizontalGradient(
                                listOf(C.warn, C.danger),
                            ),
                    )
                }
            }
        }
    }
}
