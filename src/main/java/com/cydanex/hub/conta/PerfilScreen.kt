/*
 * Picks and builds the account screens: a signed-out user gets an invitation to sign up or sign
 * in, a signed-in user gets their own profile, and another user's profile is loaded by id.
 * PerfilScreen follows the session user and, while one exists, asks Shadow.api.me() to refresh it
 * before handing it to PerfilConteudo as the user's own profile without a back button.
 * UsuarioScreen fetches through rememberAsync and branches on the Async state, reusing the same
 * PerfilConteudo with a back button once the data arrives. Every exit goes through string routes
 * on the shared NavHostController.
 */
package com.cydanex.hub.conta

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.Mascot
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.rememberAsync

/**
 * Sem sessão vira convite; com sessão exibe o próprio perfil. Perfis de
 * outros usuários usam [UsuarioScreen].
 */
@Composable
fun PerfilScreen(nav: NavHostController) {
    // Collected with lifecycle awareness, so a login or logout recomposes here and swaps between
    // the invitation and the profile without leaving the route.
    val me = Shadow.session.user.collectAsStateWithLifecycle().value
    if (me == null) Convite(nav) else {
        // Atualiza os dados do usuário logado.
        LaunchedEffect(me.id) { tentar { Shadow.api.me() } }
        PerfilConteudo(
            user = me,
            proprio = true,
            showBack = false,
            nav = nav
        )
    }
}

@Composable
private fun Convite(nav: NavHostController) = ShadowScreen {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // Só a engrenagem de ajustes.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Settings stay reachable through the "ajustes" route even without a session.
            BotaoSobreCapa(Icons.Rounded.Settings, "Ajustes", onClick = { nav.navigate("ajustes") })
        }

        Largura(larguraMax = 480.dp) {
            Column(Modifier.padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Halo radial atrás do mascote.
                Box(
                    Modifier
                        .size(170.dp)
                        .drawBehind {
                            // With no center or radius given, the gradient fills the draw area
                            // from its center. drawCircle's default radius is half the smaller
                            // side. In the 170.dp box that makes an 85.dp circle, which fades to
                            // transparent about 17.dp beyond the 136.dp mascot on each side.
                            val g = androidx.compose.ui.graphics.Brush.radialGradient(
                                listOf(
                                    C.accent.copy(0.45f),
                                    C.hot.copy(0.12f),
                                    Color.Transparent
                                )
                            )
                            drawCircle(g)
                        },
                    contentAlignment = Alignment.Center
                ) { Mascot(size = 136.dp) }

                Eyebrow("Seu perfil")
                Spacer(Modifier.height(6.dp))
                Text("Entre para o Shadow Hub", style = T.hero, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Crie sua conta em um minuto e monte seu perfil do seu jeito.",
                    style = T.bodyMuted,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(20.dp))
                // The card's body comes from beneficiosCardContent rather than being written
                // inline here.
                com.cydanex.hub.core.ui.GlassCard(Modifier.fillMaxWidth(), content = beneficiosCardContent)

                Spacer(Modifier.height(20.dp))
                // "cadastro" and "entrar" are pushed onto the back stack, so back returns to this
                // invitation.
                PrimaryButton(
                    text = "Criar conta",
                    onClick = { nav.navigate("cadastro") },
                    modifier = Modifier.fillMaxWidth(),
                    height = 56.dp
                )
                Spacer(Modifier.height(10.dp))
                GhostButton(
                    "Já tenho conta: entrar",
                    onClick = { nav.navigate("entrar") },
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

@Composable
internal fun Beneficio(icon: ImageVector, color: Color, title: String, sub: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IconeRedondo(icon, color)
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the texts whatever width the icon and 12.dp gap leave, so a long
        // subtitle wraps instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, style = T.label)
            Text(sub, style = T.small)
        }
    }
}

/** Perfil público de outro usuário, carregado pelo id. */
@Composable
fun UsuarioScreen(nav: NavHostController, id: String) {
    // Keyed on id, so opening a different user restarts the load while recompositions for the same
    // id keep the cached state.
    val res = rememberAsync(id) { Shadow.api.user(id) }
    when (val s = res.state) {
        is Async.Ok -> PerfilConteudo(
            user = s.data,
            proprio = false,
            showBack = true,
            nav = nav
        )
        is Async.Loading -> ShadowScreen {
            // Loading still offers a way back, so the user is not stuck if the request hangs.
            PerfilCarregando()
            // Botão voltar por cima do carregando.
            com.cydanex.hub.core.ui.TopBar(title = "", onBack = { nav.popBackStack() })
        }
        is Async.Err -> ShadowScreen {
            // navigationBarsPadding keeps the error message and its retry clear of the system
            // navigation bar.
            Column(Modifier.fillMaxSize().navigationBarsPadding()) {
                com.cydanex.hub.core.ui.TopBar(title = "Perfil", onBack = { nav.popBackStack() })
                // res.reload runs the same Shadow.api.user(id) request again, which moves the
                // state back through Loading.
                com.cydanex.hub.core.ui.ErrorState(s.message, res.reload)
            }
        }
    }
}
